package com.calldorado.util;

import android.util.Base64;

/** Base64 (standard alphabet, no line breaks): how binary values travel in requests and broadcasts. */
public class EncodingUtils {

    public static String encode(byte[] data) { return Base64.encodeToString(data, Base64.NO_WRAP); }
}

package com.calldorado.util;

import android.util.Base64;

/** Undoes the Base64 the communication services put the server's reply in (replyList). */
public class ReplyDecoder {

    public static byte[] decode(byte[] encoded) { return Base64.decode(encoded, Base64.NO_WRAP); }
}

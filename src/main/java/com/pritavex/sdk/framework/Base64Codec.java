package com.pritavex.sdk.framework;

import android.util.Base64;

/**
 * Decodes the Base64 text of signatures, certificates and header salts.
 */
final class Base64Codec {

    private Base64Codec() {
    }

    static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}

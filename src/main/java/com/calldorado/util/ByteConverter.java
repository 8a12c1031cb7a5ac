package com.calldorado.util;

import java.nio.charset.Charset;

/** The server's reply bytes as text (UTF-8). */
public class ByteConverter {

    public static String toText(byte[] bytes) { return bytes == null ? null : new String(bytes, Charset.forName("UTF-8")); }
}

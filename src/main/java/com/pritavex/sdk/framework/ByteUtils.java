package com.pritavex.sdk.framework;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utilities for processing byte arrays and input streams on Android devices.
 */
final class ByteUtils {
    private static final String LOG_TAG = "TU_ADU_StandardByteProcessing";

    /**
     * Buffer Size
     */
    private static final int BUFFER_SIZE = 1024;

    /**
     * Prevent Instance.
     */
    private ByteUtils() {
    }

    /**
     * Converts a byte array to a String.
     *
     * @param input Source byte array.
     * @return The string value of the byte array.
     */
    protected static String bytesToString(byte[] input) {
        try {
            // Null or empty input gives "". A decoding failure gives the error code as text,
            // "-32768".
            if (input == null || input.length == 0) {
                return "";
            }
            return new String(input, "UTF-8");
        } catch (Exception ex) {
            LoggerRegistry.logToSink(LogLevel.WARNING.maxCode,
                    LOG_TAG, ex.getMessage(), ex);
        }

        return String.valueOf(TUException.getDefaultErrorCode());
    }

    /**
     * Method that immediately reads all bytes from an input stream into a byte array.
     *
     * @param input The input stream to read from
     * @param num The maximum number of bytes we want to read, or -1 for no limit
     * @return The byte array that contains the bytes read from the input stream
     */
    protected static byte[] readBytes(InputStream input, int num) throws IOException {
        // num 0 returns at once without reading the stream.
        if (num == 0) {
            return new byte[0];
        }

        int bytesProcessed = 0;

        int requestedBytes = num;
        final ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream(BUFFER_SIZE);

        while (true) {
            int b = input.read();
            if (b == -1) {
                break; // End
            }

            // The limit is checked after a byte is read, so stopping at num consumes one byte more
            // than it returns. Example: num 3 on a 10-byte stream returns 3 bytes and leaves 6
            // unread. A negative num other than -1 returns empty after consuming one byte.
            if (requestedBytes != -1) {
                // if indicated # bytes are requested then count them and break at the limit.
                if (bytesProcessed++ >= requestedBytes) {
                    break;
                }
            }
            // write to our intermediary buffer.
            byteBuffer.write((byte) b);
        }
        return byteBuffer.toByteArray();
    }
}

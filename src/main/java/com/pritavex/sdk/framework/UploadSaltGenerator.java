package com.pritavex.sdk.framework;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.zip.CRC32;

/**
 * The upload salt generator class.
 */

class UploadSaltGenerator {
    private static final String logTag = "TUUploadSaltGenerator";

    /**
     * Generate the upload salt.
     *
     * @param file The file to hash.
     * @param carrier The carrier of the device.
     * @param appName The app name of the app using the SDK.
     * @return The upload salt as a string.
     */
    protected static String generateSalt(File file, String carrier, String appName) {
        String crc32OfFile = null;
        String uploadSalt = null;

        crc32OfFile = crc32OfFile(file);
        byte[] bytesToHash = (carrier + crc32OfFile + appName).getBytes(Charset.forName("UTF-8"));
        byte[] hashBytes = invertRotated(bytesToHash);
        uploadSalt = sha256Hex(hashBytes);

        return uploadSalt != null ? uploadSalt.toLowerCase() : null;
    }

    /**
     * Generate the SHA 256 hash of a hash bytes.
     *
     * @param hashBytes The bytes to hash.
     * @return The hash as a string.
     */
    private static String sha256Hex(byte[] hashBytes) {
        String result = null;

        try {
            // Any digest failure returns null, which generateSalt passes through.
            final MessageDigest digestSHA256 =  MessageDigest.getInstance("SHA-256"); //$NON-NLS-1$
            hashBytes = digestSHA256.digest(hashBytes);
            final StringBuilder sb = new StringBuilder(2 * hashBytes.length);
            for (final byte b : hashBytes) {
                // Two upper-case hex digits per byte give 64 characters for SHA-256. generateSalt
                // lowercases them.
                sb.append(String.format("%02X", b)); //$NON-NLS-1$
            }
            result = sb.toString();
        } catch (final Exception e) {
            LoggerRegistry.logToSink(LogLevel.WARNING.maxCode, logTag,
                "Error in hashAString()", e);
        }

        return result;
    }

    /**
     * Generate the crc32 of a given file.
     *
     * @param file The file to hash.
     * @return The file as a crc32 string.
     */
    private static String crc32OfFile(File file) {
        InputStream in = null;
        // Any open or read failure leaves "0" here rather than eight hex digits.
        String crc32 = "0";

        try {
            in = new FileInputStream(file);

            try {
                CRC32 crc = new CRC32();
                byte[] bytes = new byte[0x10000];

                boolean done = false;
                while (!done) {
                    int n = in.read(bytes);
                    if (n == -1) {
                        done = true;
                    } else {
                        crc.update(bytes, 0, n);
                    }
                }

                // Zero-padded to eight lower-case hex digits, for example 0x1A2B becomes 00001a2b.
                crc32 = String.format("%08x", crc.getValue());
            } catch (Exception e) {
                e.printStackTrace();
                crc32 = "0";
            }

            in.close();
        } catch (FileNotFoundException e) {
            LoggerRegistry.logToSink(LogLevel.WARNING.minCode, logTag,
                    "Error find file: " + file.getPath(), e);
            UtilityFunctions.closeQuietly(in);
        } catch (IOException e) {
            LoggerRegistry.logToSink(LogLevel.WARNING.minCode, logTag,
                    "IO Error while accessing file: " + file.getPath(), e);
            UtilityFunctions.closeQuietly(in);
        } catch (Exception e) {
            LoggerRegistry.logToSink(LogLevel.WARNING.minCode, logTag,
                    "Exception while accessing file: " + file.getPath(), e);
            UtilityFunctions.closeQuietly(in);
        }

        return crc32;
    }

    /**
     * Bit inversion and rotation function.
     *
     * @param bytesToHash An array of bytes.
     * @return Methodically twiddled bytes.
     */
    private static byte[] invertRotated(byte[] bytesToHash) {
        byte[] bytes;

        // Empty input still yields one zero byte.
        if (bytesToHash.length == 0) {
            bytes = new byte[1];
        } else {
            bytes = new byte[bytesToHash.length];

            for (int i = 0; i < bytesToHash.length; i++) {
                // Byte i is rotated by i bits, then inverted. Example: 0x01 at index 1 rotates to
                // 0x80 and inverts to 0x7F.
                bytes[i] = (byte)~rotateBits(bytesToHash[i], i);
            }
        }

        return bytes;
    }

    /**
     * Combines the byte shifted right by n bits with the byte shifted
     * left by 8 - n bits.
     * @param b byte to rotate
     * @param n number of bits to rotate
     * @return rotated byte
     */
    static byte rotateBits(byte b, int n) {
        // Rotations of 8 or more are reduced modulo 8, so index 9 rotates by 1. When n is 0, b
        // comes back unchanged.
        if (n >= 8 || n <= -8) {
            n %= 8;
        }

        return (byte)(
                        (byte) (b >> n) | (byte) (b << (8 - n))
                      );
    }
}

/*
 * Turns a device identifier into an uppercase hex SHA-256 digest and builds random hex strings
 * from a SecureRandom.
 */
package com.pritavex.sdk.framework;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * Utility class for hashing device identifiers and creating random hex strings
 *
 *@exclude
 */

class DeviceIdHasher {

    private static final String LOG_TAG = "TUEncryption";

    /**
     * Draws a non-negative number below 2^bitLength and prints it in uppercase hex, zero-padded to
     * at least 16 digits. For example, 255 gives 00000000000000FF, and more than 64 bits can give
     * longer strings.
     */
    protected static String randomHex(int bitLength, SecureRandom random) {
        return String.format("%016X", new BigInteger(bitLength, random));
    }

    static String hashDeviceId(String deviceIdType, String deviceId, String salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The type, salt and id are joined in that order before hashing, so the same parts in
            // another order give a different hash. A null part is joined as the text null.
            byte[] inputBytes = (deviceIdType + salt + deviceId).getBytes(Charset.forName("UTF-8"));
            byte[] hash = digest.digest(inputBytes);
            StringBuilder stringBuilder = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Each byte becomes exactly two hex digits, negative bytes included, so a
                // successful hash is 64 characters long.
                stringBuilder.append(String.format("%02X", b));
            }
            String hashedDeviceId = stringBuilder.toString();
            LoggerRegistry.logToSink(LogLevel.DEBUG.minCode, LOG_TAG, "hash (" + hashedDeviceId.length() + "): " + hashedDeviceId, null);
            return hashedDeviceId;
        } catch (Exception e) {
            LoggerRegistry.logToSink(LogLevel.ERROR.minCode, LOG_TAG, "Error creating device ID:" + e.getMessage(), e);
            // On any failure the default error code is returned as text in place of a hash, and
            // callers can tell it apart from a 64-character digest.
            return String.valueOf(TUException.getDefaultErrorCode());
        }
    }
}

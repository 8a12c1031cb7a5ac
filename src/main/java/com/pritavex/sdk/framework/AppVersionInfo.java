/*
 * Works out the host application's id and a "versionName(versionCode)" string, and keeps each so
 * later calls can skip the lookup. The id comes from a reflective call on the Context;
 * decodeString builds the class and method names at run time from the decodeKey table. The version
 * string is read first from SDK preferences. When it is missing or "0", it is looked up through
 * PackageManager and written back to preferences along with the target SDK version. DEFAULT_VALUE
 * means "not yet known", so a lookup that fails or comes back empty is retried on the next call.
 */
package com.pritavex.sdk.framework;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Provides the application id and the application's version name and version code,
 * formatted as versionName(versionCode).
 */
class AppVersionInfo {

    /**
     * Sentinel made from TUException's alt error code. It is the starting cache value and the
     * fallback result, and it is compared with equals, so any fetched value equal to it counts as
     * uncached.
     */
    static final String DEFAULT_VALUE = String.valueOf(TUException.getAltErrorCode());

    private static String cachedAppId = DEFAULT_VALUE;

    private static String cachedVersionNameAndCode = DEFAULT_VALUE;

    /**
     * Returns the cached id once fetchAppId has stored a non-empty value; until then every call
     * repeats the reflective lookup.
     */
    protected static String getAppId(final Context pContext) {
        if (cachedAppId.equals(DEFAULT_VALUE)) {
            return fetchAppId(pContext);
        } else {
            return cachedAppId;
        }
    }

    /**
     * @param pContext - Context to access parent application
     * @return String - application's version name and version code as
     * versionName(versionCode)
     */
    protected static String getVersionNameAndCode(final Context pContext) {
        // At the sentinel, delegates to fetchVersionNameAndCode, which checks SDK preferences
        // before it asks the package manager.
        if (cachedVersionNameAndCode.equals(DEFAULT_VALUE)) {
            return fetchVersionNameAndCode(pContext);
        } else {
            return cachedVersionNameAndCode;
        }
    }

    private static String fetchAppId(final Context pContext) {
        try {
            String appId;
            try {
                // keyOffset is the negation of lengthFactor, and the third argument negates it
                // again, so the multiplier equals lengthFactor; together these pick the decodeKey
                // slice and the output length.
                byte lengthFactor = (byte) (decodeKey[8] - 1);
                short keyOffset = (byte) -lengthFactor;
                Class<?> contextClass = Class.forName(decodeString(lengthFactor, keyOffset, (byte) -keyOffset));
                String methodName = decodeString((byte) decodeKey[38], (byte) decodeKey[4], (byte) decodeKey[38]);
                // Invokes the resolved no-argument method on pContext and casts its result to the
                // String used as the app id.
                appId = (String) contextClass.getMethod(methodName, new Class<?>[0]).invoke(pContext, new Object[0]);
            } catch (Throwable th) {
                // Reflective invocation wraps the target's exception, so the cause is thrown
                // instead when present and callers see the original failure.
                Throwable cause = th.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw th;
            }
            cachedAppId = appId;
            // A null or empty result puts the sentinel back, so the next getAppId call tries the
            // lookup again.
            if (cachedAppId == null || cachedAppId.equals("")) {
                cachedAppId = DEFAULT_VALUE;
            }
            return cachedAppId;
        } catch (Throwable th2) {
            // rethrowUnchecked lets checked throwables escape without a throws clause; the throw
            // statement only satisfies the compiler, because the call never returns normally.
            throw rethrowUnchecked(th2);
        }
    }

    private static String fetchVersionNameAndCode(final Context pContext) {
        try {
            String versionNameAndCode;
            try {

                // Check preferences for cached version, check to see that version is not zero
                versionNameAndCode = SdkPreferences.getPref(pContext, "VersionNameAndVersionCode");

                // A stored "0" is treated the same as a missing entry.
                if (versionNameAndCode == null || versionNameAndCode.equals("0")) {

                    // Did not find a cached value. Lookup version information
                    final PackageManager pm = pContext.getPackageManager();
                    String packageName;
                    try {
                        byte lengthFactor = (byte) (decodeKey[8] - 1);
                        short keyOffset = (byte) -lengthFactor;
                        Class<?> cl = Class.forName(decodeString(lengthFactor, keyOffset, (byte) -keyOffset));
                        String methodName = decodeString((byte) decodeKey[38], (byte) decodeKey[4], (byte) decodeKey[38]);
                        packageName = (String) cl.getMethod(methodName, new Class<?>[0]).invoke(pContext, new Object[0]);
                    } catch (Throwable th) {
                        Throwable cause = th.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw th;
                    }
                    // Flags 0 ask for basic package info; an unknown package name throws and ends
                    // in the catch below, giving the sentinel.
                    PackageInfo pi = pm.getPackageInfo(packageName, 0);

                    // Save version code and name to preferences for quicker loading
                    // on future invocations.
                    versionNameAndCode = formatVersion(pi);
                    // The target SDK version is stored only on this lookup path, not when the
                    // preference cache is hit.
                    SdkPreferences.putPref(pContext, "AppSDKTargetVersion",
                            String.valueOf(pi.applicationInfo.targetSdkVersion));
                    SdkPreferences.putPref(pContext, "VersionNameAndVersionCode",
                            versionNameAndCode);
                    versionNameAndCode = formatVersion(pi);
                }
            } catch (final Exception e) {
                // Any Exception here, from preferences, reflection or the package lookup, yields
                // the sentinel; Errors still go to the outer rethrow.
                versionNameAndCode = DEFAULT_VALUE;
            }

            return versionNameAndCode;
        } catch (Throwable th2) {
            throw rethrowUnchecked(th2);
        }
    }

    protected static String formatVersion(final PackageInfo pi) {
        // For versionName "2.1" and versionCode 30 the result is "2.1(30)"; a null versionName
        // gives "null(30)" through string concatenation.
        return pi.versionName + "(" + String.valueOf(pi.versionCode) + ")";
    }

    /**
     * Decode string for the given parameters
     */
    private static String decodeString(int lengthFactor, short keyOffset, short multiplier) {
        // Builds the string as a running sum: the first byte is 103 - multiplier*6 and each later
        // byte adds key[index] - 8. The length is lengthFactor*9 + 14; for example, lengthFactor 2
        // gives 32 bytes drawn from 31 consecutive key entries.
        byte[] key = decodeKey;
        int index = keyOffset + 4;

        // starting value of the first byte
        int i = 103 - multiplier * 6;

        int length = lengthFactor * 9 + 14;

        byte[] valueByteArray = new byte[length];

        int i_index = -1;
        int loopCount = length - 1;

        if(key == null) {
            i_index = -1;
            i += loopCount - 8;
        }

        while (true) {
            ++i_index;

            valueByteArray[i_index] = (byte) i;

            // stop after the last byte
            if (i_index == loopCount) break;
            ++index;
            // index is incremented before each read, so the first delta comes from key[keyOffset +
            // 5]; a slice that runs past the table throws ArrayIndexOutOfBoundsException.
            i += key[index] - 8;
        }

        // The hibyte constructor turns each byte into a char whose high byte is zero.
        return new String(valueByteArray, 0);
    }

    private static byte[] decodeKey;
    private static int keySeed;
    static {
        // The static initializer fills the table before any fetch method can call decodeString.
        initKeyTable();
    }

    private static void initKeyTable() {
        decodeKey = new byte[]{116, 41, 116, 84, 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7, 14, -7, 27, 4, 6, 23, -28, 25, 10, 16, -2, 14, 6, -15, 27, 20, 0};
        keySeed = 140;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable th) throws T {
        throw (T) th;
    }
}

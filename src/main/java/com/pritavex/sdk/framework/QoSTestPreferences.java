/*
 * Stores per-test-type quota bookkeeping (current quota, quota start time and last test time) and
 * one full-config string in a private SharedPreferences file. Each typed key is a fixed prefix
 * followed by the test type, so types never share an entry. Setters return false when the context
 * is null or the write throws, and getters fall back to the caller's default in the same cases.
 * clearPreferences wipes every entry in this file at once.
 */
package com.pritavex.sdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

class QoSTestPreferences {

    private static final String logTag = "TNAT_SDK_QoSTEST_Preference";

    private static final String prefsName = "com.Tutela.NAT.SDK:QoSTests";

    private static final String currentQuotaKeyPrefix = "TestSizeCurrentQuota:";

    private static final String quotaStartTimeKeyPrefix = "TestSizeQuotaStartTime:";

    private static final String lastTestTimeKeyPrefix = "TestSizeLastTestTime:";

    private static final String fullConfigKeyPrefix = "TestSize_FullConfig:";

    private static String getPrefsName() {
        return prefsName;
    }

    static boolean setFullConfig(Context ctx, String value) {
        // The full config uses the bare prefix as its key, with no test type, so only one config
        // is kept and each set replaces the last.
        String key = fullConfigKeyPrefix;
        return putString(ctx, key, value);
    }

    /**
     * The second argument is the value returned when nothing is stored or the read fails.
     */
    static String getFullConfig(Context ctx, String foo) {
        String key = fullConfigKeyPrefix;
        return getString2(ctx, key, foo);
    }

    static boolean setQuotaStartTime(Context ctx, String testType,
                                     long time) {
        // For a test type of "A" the key is "TestSizeQuotaStartTime:A"; in the matching getter the
        // last argument is the default.
        String key = quotaStartTimeKeyPrefix + testType;
        return putLong(ctx, key, time);
    }

    static long getQuotaStartTime(Context ctx, String testType,
                                  long time) {
        String key = quotaStartTimeKeyPrefix + testType;
        return getLong2(ctx, key, time);
    }

    static boolean setLastTestTime(Context ctx, String testType,
                                   long time) {
        String key = lastTestTimeKeyPrefix + testType;
        return putLong(ctx, key, time);
    }

    static long getLastTestTime(Context ctx, String testType,
                                long time) {
        String key = lastTestTimeKeyPrefix + testType;
        return getLong2(ctx, key, time);
    }

    static boolean setCurrentQuota(Context ctx, String testType,
                                   long quota) {
        String key = currentQuotaKeyPrefix + testType;
        return putLong(ctx, key, quota);
    }

    static long getCurrentQuota(Context ctx, String testType,
                                long quota) {
        String key = currentQuotaKeyPrefix + testType;
        return getLong2(ctx, key, quota);
    }

    private static boolean putLong(Context context, String key, long propValue) {
        boolean ret = false;
        try {
            if (context != null) {
                final SharedPreferences preferences = context.getSharedPreferences(
                        getPrefsName(), Context.MODE_PRIVATE);
                final SharedPreferences.Editor editor = preferences.edit();
                editor.putLong(key, propValue);
                // apply updates the in-memory map at once and writes to disk in the background, so
                // true means the edit was queued, not that it has reached disk.
                editor.apply();
                ret = true;

            }
        } catch (Exception e) {
            String msg = "Error setting the " + key + " Preference with: " + propValue;
            SdkLogController.logWithLevel(LogLevel.WARNING.minCode, logTag, msg, e);
        }
        return ret;
    }

    private static long getLong2(Context context, String key, long defaultValue) {
        long value = defaultValue;
        try {
            if (context != null) {
                final SharedPreferences preferences = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
                // If the key holds a non-long value, getLong throws ClassCastException, which is
                // caught and logged, so the default is returned.
                value = preferences.getLong(key, defaultValue);
            }
        } catch (Exception e) {
            SdkLogController.logException(logTag, "Error getting the " + key + " preference", e);
        }
        return value;
    }

    private static boolean putString(Context context, String key, String propValue) {
        boolean ret = false;
        try {
            if (context != null) {
                final SharedPreferences preferences = context.getSharedPreferences(
                        getPrefsName(), Context.MODE_PRIVATE);
                final SharedPreferences.Editor editor = preferences.edit();
                editor.putString(key, propValue);
                editor.apply();
                ret = true;

            }
        } catch (Exception e) {
            String msg = "Error setting the " + key + " Preference with: " + propValue;
            SdkLogController.logException(logTag, msg, e);
        }
        return ret;
    }

    private static String getString2(Context context, String key,
                                     String defaultValue) {
        String value = defaultValue;
        try {
            if (context != null) {
                final SharedPreferences preferences = context.getSharedPreferences(
                        getPrefsName(), Context.MODE_PRIVATE);
                // A non-string value under the key throws here too and falls back to the default.
                value = preferences.getString(key, defaultValue);
            }
        } catch (Exception e) {
            String msg = "Error getting the " + key + " preference. " + value + " will be used as the supplied default instead.";
            SdkLogController.logException(logTag, msg, e);
        }
        return value;
    }

    static boolean clearPreferences(Context context) {
        boolean ret = false;
        try {
            if (context != null) {
                final SharedPreferences preferences = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
                final SharedPreferences.Editor editor = preferences.edit();
                // Removes every key in this file, for all test types and the full config.
                editor.clear();
                editor.apply();
                ret = true;
            }
        } catch (Exception e) {
            String msg = "Error clearing the QOS Test Preferences";
            SdkLogController.logException(logTag, msg, e);
        }
        return ret;
    }
}

/*
 * Reads and writes typed values in a single private SharedPreferences file. Every generic setter
 * and getter opens the file, catches and logs any exception, and does nothing when the context is
 * null: setters then return false, and getters return their default (0, false or the supplied
 * value). Setters use apply(), which updates the in-memory values at once and writes to disk in
 * the background. A true result therefore means the edit was queued, not that it was saved to
 * disk. Lists are stored as JSON array strings. The named accessors at the end bind fixed keys to
 * these generic helpers.
 */
package com.pritavex.sdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Helper class for working with the app's shared preferences.
 */
class PreferenceStore {

    /**
     * Name of the preferences file opened for every read and write. Changing it makes all values
     * stored earlier unreachable.
     */
    private final static String PREFS_NAME = "com.Tutela.NAT.SDK";
    /**
     * Keys below are stored as-is. Renaming one makes its stored value read as missing, so its
     * getter returns the default.
     */
    private static final String LAST_EXPORT_TIME_KEY = "Last_Export_Time";
    private static final String PENDING_EXPORT_KEY = "Pending_Export";
    private static final String LAST_EXPORT_ATTEMPT_KEY = "Last_Export_Attempt";
    private static final String LAST_EXPORT_FAILED_KEY = "LAST_EXPORT_FAILED";
    private static final String FIRST_SUCCESS_EXPORT_AFTER_FAIL_KEY = "FIRST_SUCCESS_EXPORT_AFTER_FAIL";
    private static final String ARCHIVING_IN_PROGRESS_KEY = "ARCHIVING_IN_PROGRESS";
    private static final String PASSIVE_TEST_COUNTER_KEY = "passiveTestCounter";
    private static final String KILL_SWITCH_ACTIVATED_KEY = "tut_Kill_Switch_Activated";
    private static final String ERROR_PERIOD_START_TIME_KEY = "tut_Error_Period_StartTime";
    private static final String ERROR_COUNT_IN_PERIOD_KEY = "tut_Error_Count_In_Period";
    private static final String LOCATION_THROUGHPUT_TEST_COUNTER_KEY = "locationThroughputTestCounter";
    private static final String LOCATION_SERVER_RESPONSE_TEST_COUNTER_KEY = "locationServerResponseTestCounter";
    private static final String DEVICE_ID_KEY = "DEVICE_ID_PREFERENCE";
    private static final String LAST_DK_CHECK_TIME_KEY = "LAST_DK_CHECK_TIME_PREFERENCE";
    private static final String DB_FAILURE_KEY = "tut:DB_FAILURE_PREFERENCE";
    private static final String DB_CLEANUP_PENDING_KEY = "tut:DB_CLEANUP_PENDING_PREFERENCE";

    static String TAG = "TNAT_INTERNAL_Pref";

    private static String getPassiveTestCounterKey() {
        return PASSIVE_TEST_COUNTER_KEY;
    }

    /**
     * Returns 0 both when the counter was never stored and when 0 was stored.
     */
    static long getPassiveTestCounter(Context context) {
        return getLongPref(context, getPassiveTestCounterKey());
    }

    static boolean setPassiveTestCounter(Context context, long val) {
        return setLongPref(context, getPassiveTestCounterKey(), val);
    }

    private static String getLastExportTimeKey() {
        return LAST_EXPORT_TIME_KEY;
    }

    static long getLastExportTime(Context context) {
        return getLongPref(context, getLastExportTimeKey());
    }

    static boolean setLastExportTime(Context context, long val) {
        return setLongPref(context, getLastExportTimeKey(), val);
    }

    private static String getLastDkCheckTimeKey() {
        return LAST_DK_CHECK_TIME_KEY;
    }

    static long getLastDkCheckTime(Context context) {
        return getLongPref(context, getLastDkCheckTimeKey());
    }

    static boolean setLastDkCheckTime(Context context, long val) {
        return setLongPref(context, getLastDkCheckTimeKey(), val);
    }

    private static String getPendingExportKey() {
        return PENDING_EXPORT_KEY;
    }

    private static String getLastExportAttemptKey() {
        return LAST_EXPORT_ATTEMPT_KEY;
    }

    /**
     * Returns false when the key is absent.
     */
    static boolean hasPendingExport(Context context) {
        return getBooleanPref(context, getPendingExportKey());
    }

    static boolean setPendingExport(Context context, boolean val) {
        return setBooleanPref(context, getPendingExportKey(), val);
    }

    static long getLastExportAttempt(Context context) {
        return getLongPref(context, getLastExportAttemptKey());
    }

    static boolean setLastExportAttempt(Context context, long val) {
        return setLongPref(context, getLastExportAttemptKey(), val);
    }

    private static String getArchivingInProgressKey() {
        return ARCHIVING_IN_PROGRESS_KEY;
    }

    static boolean isArchivingInProgress(Context context) {
        return getBooleanPref(context, getArchivingInProgressKey());
    }

    /**
     * The polling flag in FrameworkState is changed first and is changed even if the preference
     * write then fails.
     */
    static boolean setArchivingInProgress(Context context, boolean val) {
        FrameworkState.setPollingEnabled(val);
        return setBooleanPref(context, getArchivingInProgressKey(), val);
    }

    private static String getPrefsName() {
        return PREFS_NAME;
    }

    /**
     * Returns false for a null context or a failed edit; a null value is passed straight to
     * putString.
     */
    static boolean setStringPref(Context context, String key, String value) {
        boolean result = false;
        String message;

        if (context != null) {
            try {
                SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(key, value);
                // apply() is non-blocking, so a later read in this process sees the new value even
                // before it reaches disk.
                editor.apply();
                result = true;
            } catch (Exception e) {
                message = "Error setting the " + key + " Preference with: " + value;
                SdkLogController.logException(TAG, message, e);
            }
        }

        return result;
    }

    /**
     * If another type is stored under the key, putLong simply replaces it, because the edit does
     * not check types.
     */
    static boolean setLongPref(Context context, String key, long value) {
        boolean result = false;
        String message;
        if (context != null) {
            try {
                SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong(key, value);
                editor.apply();
                result = true;
            } catch (Exception e) {
                message = "Error setting the " + key + " Preference with: " + value;
                SdkLogController.logWithLevel(LogLevel.WARNING.minCode, TAG, message, e);
            }
        }

        return result;
    }

    static boolean setIntPref(Context context, String key, int value) {
        boolean result = false;
        String message;

        if (context != null) {
            try {
                SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(key, value);
                editor.apply();
                result = true;
            } catch (Exception e) {
                message = "Error setting the " + key + " Preference with: " + value;
                SdkLogController.logWithLevel(LogLevel.WARNING.minCode, TAG, message, e);
            }
        }
        return result;
    }

    static boolean setBooleanPref(Context context, String key, boolean value) {
        boolean result = false;
        String message;

        if (context != null) {
            try {
                SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(key, value);
                editor.apply();
                result = true;
            } catch (Exception e) {
                message = "Error setting the " + key + " Preference with: " + value;
                SdkLogController.logWithLevel(LogLevel.WARNING.minCode, TAG, message, e);
            }
        }

        return result;
    }

    /**
     * The list is stored as a JSON array string. getStringListPref reads it back through
     * ConfigurationContainer.jsonArrayToList.
     */
    static boolean setStringListPref(Context context, String key, ArrayList<String> value){
        boolean result = false;
        String message;
        String jsonString;

        if (context != null) {
            // This conversion runs outside the try block, so an exception thrown here is not
            // caught by this method.
            jsonString = new JSONArray(value).toString();
            try {
                SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(key, jsonString);
                editor.apply();
                result = true;
            } catch (Exception e) {
                message = "Error setting the " + key + " Preference with: " + value;
                SdkLogController.logException(TAG, message, e);
            }
        }
        return result;
    }

    /**
     * Each array is stored as a nested JSON array of its first four numbers. An empty list is
     * stored as an empty JSON array. A null list, or an array with fewer than four elements,
     * throws inside the try block, so the error is logged and false returned.
     */
    static boolean setDoubleListPref(Context context, String key, ArrayList<Double[]> value){
        boolean result = false;
        String message;
        String jsonString;

        if (context != null) {
            try {
                JSONArray jsonArray = new JSONArray();
                if (value.size() != 0) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        // On KitKat and above the collection constructor is tried first; it may
                        // produce nested arrays directly.
                        jsonArray = new JSONArray(value);
                        // Arrays not converted to nested JSON arrays are rebuilt element by element
                        if(String.valueOf(jsonArray.get(0)).contains("Double")){
                            jsonArray = new JSONArray();
                            JSONArray jsonItem;
                            // Any elements after index 3 are dropped.
                            for (Double[] item : value) {
                                jsonItem = new JSONArray();
                                jsonItem.put(item[0]);
                                jsonItem.put(item[1]);
                                jsonItem.put(item[2]);
                                jsonItem.put(item[3]);
                                jsonArray.put(jsonItem);
                            }
                        }
                    } else {
                        // Below KitKat the manual rebuild is always used.
                        JSONArray jsonItem;
                        for (Double[] item : value) {
                            jsonItem = new JSONArray();
                            jsonItem.put(item[0]);
                            jsonItem.put(item[1]);
                            jsonItem.put(item[2]);
                            jsonItem.put(item[3]);
                            jsonArray.put(jsonItem);
                        }
                    }
                }

                jsonString = jsonArray.toString();

                SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(key, jsonString);
                editor.apply();
                result = true;
            } catch (Exception e) {
                message = "Error setting the " + key + " Preference with: " + value;
                SdkLogController.logException(TAG, message, e);
            }
        }
        return result;
    }

    /**
     * Returns defaultValue when the key is missing, the context is null, or the read throws. The
     * read throws, for example, when a value of another type is stored under the key.
     */
    static String getStringPref(Context context, String key, String defaultValue) {
        String result = defaultValue;
        String message;
        if (context != null) {
            try {
                SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
                result = prefs.getString(key, defaultValue);
            } catch (Exception e) {
                message = "Error getting the " + key + " preference. " + result + " will be used as the supplied default instead.";
                SdkLogController.logException(TAG, message, e);
            }
        }

        return result;
    }

    /**
     * A missing key and a stored 0 both read as 0; use getLongPrefOrDefault when the two must be
     * told apart.
     */
    static long getLongPref(Context context, String key) {
        long result = 0;
        String message;
        if (context != null) {
            try {
                SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
                // SharedPreferences throws ClassCastException if the key holds a non-long value.
                // That exception is caught below, and 0 is returned.
                result = prefs.getLong(key, 0);
            } catch (Exception e) {
                message = "Error getting the " + key + " preference";
                SdkLogController.logWithLevel(LogLevel.WARNING.minCode, TAG, message, e);
            }
        }
        return result;
    }


    static long getLongPrefOrDefault(Context context, String key, long defaultValue) {
        long result = defaultValue;
        String message;
        if (context != null) {
            try {
                SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
                result = prefs.getLong(key, defaultValue);
            } catch (Exception e) {
                message = "Error getting the " + key + " preference";
                SdkLogController.logException(TAG, message, e);
            }
        }
        return result;
    }

    /**
     * Private, so outside callers use getIntPrefOrDefault or the named counter accessors.
     */
    private static int getIntPref(Context context, String key) {
        int result = 0;
        String message;
        if (context != null) {
            try {
                SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
                result = prefs.getInt(key, 0);
            } catch (Exception e) {
                message = "Error getting the " + key + " preference";
                SdkLogController.logWithLevel(LogLevel.WARNING.minCode, TAG, message, e);
            }
        }
        return result;
    }

    static int getIntPrefOrDefault(Context context, String key, int defaultValue) {
        int result = defaultValue;
        String message;
        if (context != null) {
            try {
                SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
                result = prefs.getInt(key, defaultValue);
            } catch (Exception e) {
                message = "Error getting the " + key + " preference";
                SdkLogController.logException(TAG, message, e);
            }
        }
        return result;
    }

    private static boolean getBooleanPref(Context context, String key) {
        boolean result = false;
        String message;
        if (context != null) {
            try {
                SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
                result = prefs.getBoolean(key, false);
            } catch (Exception e) {
                message = "Error getting the " + key + " preference";
                SdkLogController.logException(TAG, message, e);
            }
        }

        return result;
    }

    static boolean getBooleanPrefOrDefault(Context context, String key, boolean defaultValue) {
        boolean result = defaultValue;
        String message;
        if (context != null) {
            try {
                SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
                result = prefs.getBoolean(key, defaultValue);
            } catch (Exception e) {
                message = "Error getting the " + key + " preference";
                SdkLogController.logException(TAG, message, e);
            }
        }

        return result;
    }

    /**
     * The default is turned into JSON and used as the fallback string, so a missing key goes
     * through the same parse as a stored one. On any exception the defaultValue object itself is
     * returned.
     */
    static ArrayList<String> getStringListPref(Context context,  String key, ArrayList<String> defaultValue) {
        ArrayList<String> result = defaultValue;
        String message;
        String jsonString;
        if (context != null) {
            try {
                jsonString = new JSONArray(defaultValue).toString();
                SharedPreferences prefs = context.getSharedPreferences(getPrefsName(),Context.MODE_PRIVATE);
                // A stored value that is not valid JSON makes the JSONArray constructor throw, so
                // the default is returned.
                String prefString = prefs.getString(key, jsonString);
                result = ConfigurationContainer.jsonArrayToList(new JSONArray(prefString));
            } catch (Exception e) {
                message = "Error getting the " + key + " preference";
                SdkLogController.logException(TAG, message, e);
            }
        }

        return result;
    }

    /**
     * Reads the format written by setDoubleListPref and parses it with
     * UtilityFunctions.parseLocationFilter. Any failure returns the defaultValue object.
     */
    static ArrayList<Double[]> getDoubleListPref(Context context, String key, ArrayList<Double[]> defaultValue) {
        ArrayList<Double[]> result = defaultValue;
        String message;
        String jsonString;
        if (context != null) {
            try {
                jsonString = new JSONArray(defaultValue).toString();
                SharedPreferences prefs = context.getSharedPreferences(getPrefsName(),Context.MODE_PRIVATE);
                String prefString = prefs.getString(key, jsonString);
                result = UtilityFunctions.parseLocationFilter(new JSONArray(prefString));
            } catch (Exception e) {
                message = "Error getting the " + key + " preference";
                SdkLogController.logException(TAG, message, e);
            }
        }
        return result;
    }

    /* Shared Preference Getters and Setters */

    static int getErrorCountInPeriod(Context context) {
        return getIntPref(context, ERROR_COUNT_IN_PERIOD_KEY);
    }

    /**
     * Writes the count and then reads it back. Because apply() updates memory at once, the result
     * is val. It is the earlier stored count if the write failed, and 0 for a null context.
     */
    static int setErrorCountInPeriod(Context context, int val) {
        setIntPref(context, ERROR_COUNT_IN_PERIOD_KEY, val);
        return getErrorCountInPeriod(context);
    }

    /**
     * The write result is discarded; callers cannot tell whether it succeeded.
     */
    static void setErrorPeriodStartTime(Context context, long val) {
        setLongPref(context, ERROR_PERIOD_START_TIME_KEY, val);
    }

    static long getErrorPeriodStartTime(Context context) {
        return getLongPref(context, ERROR_PERIOD_START_TIME_KEY);
    }

    /**
     * Stores the flag under the kill switch key; isKillSwitchActivated returns false until it has
     * been set.
     */
    static void setKillSwitchActivated(Context context, boolean val) {
        setBooleanPref(context, KILL_SWITCH_ACTIVATED_KEY, val);
    }

    static boolean isKillSwitchActivated(Context context) {
        return getBooleanPref(context, KILL_SWITCH_ACTIVATED_KEY);
    }

    static void setDbFailure(Context context, boolean val) {
        setBooleanPref(context, DB_FAILURE_KEY, val);
    }

    static boolean isDbFailure(Context context) {
        return getBooleanPref( context, DB_FAILURE_KEY);
    }

    /**
     * Counter stored as an int; a missing key reads back as 0 through getIntPref.
     */
    static void setLocationThroughputTestCounter(Context context, int val) {
        setIntPref(context, LOCATION_THROUGHPUT_TEST_COUNTER_KEY, val);
    }

    static int getLocationThroughputTestCounter(Context context) {
        return getIntPref(context, LOCATION_THROUGHPUT_TEST_COUNTER_KEY);
    }

    static void setLocationServerResponseTestCounter(Context context, int val) {
        setIntPref(context, LOCATION_SERVER_RESPONSE_TEST_COUNTER_KEY, val);
    }

    static int getLocationServerResponseTestCounter(Context context) {
        return getIntPref(context, LOCATION_SERVER_RESPONSE_TEST_COUNTER_KEY);
    }

    /**
     * Returns null until setDeviceId has stored a value, or when the context is null.
     */
    static String getDeviceId(Context context) {
        return getStringPref(context, DEVICE_ID_KEY, null);
    }

    static boolean setDeviceId(Context context, String val) {
        return setStringPref(context, DEVICE_ID_KEY, val);
    }

    /**
     * Returns false until setLastExportFailed(true) has been written.
     */
    static boolean isLastExportFailed(Context context) {
        return getBooleanPref(context, LAST_EXPORT_FAILED_KEY);
    }

    static void setLastExportFailed(Context context, boolean val) {
        setBooleanPref(context, LAST_EXPORT_FAILED_KEY, val);
    }

    static boolean isFirstSuccessExportAfterFail(Context context) {
        return getBooleanPref(context, FIRST_SUCCESS_EXPORT_AFTER_FAIL_KEY);
    }

    static void setFirstSuccessExportAfterFail(Context context, boolean val) {
        setBooleanPref(context, FIRST_SUCCESS_EXPORT_AFTER_FAIL_KEY, val);
    }

    static boolean isDbCleanupPending(Context context) {
        return getBooleanPref(context, DB_CLEANUP_PENDING_KEY);
    }

    /**
     * The write result is discarded, like the other void setters here.
     */
    static void setDbCleanupPending(Context context, boolean val) {
        setBooleanPref(context, DB_CLEANUP_PENDING_KEY, val);
    }
}

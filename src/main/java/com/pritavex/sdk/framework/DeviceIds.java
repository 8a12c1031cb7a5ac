package com.pritavex.sdk.framework;

import android.content.Context;
import android.provider.Settings;

import java.security.SecureRandom;

/**
 * The device id the SDK reports: a hash of the app's advertising id when the app has set one,
 * else of a random value. It is kept in the configuration preferences with its creation date.
 */
final class DeviceIds {

    private static final String LOG_TAG = "TUDeviceIds";

    private DeviceIds() {
    }

    /**
     * The stored id, made first when none is stored.
     */
    static synchronized String getDeviceId(Context context) {
        String deviceId = SdkPreferences.getPref(context, SdkPreferences.DEVICE_ID);
        if (deviceId == null || deviceId.equals("")) {
            deviceId = refresh(context);
        }
        return deviceId;
    }

    /**
     * Makes sure an id is stored.
     */
    static void collect(Context context) {
        getDeviceId(context);
    }

    /**
     * Replaces the stored id with a new one.
     */
    static synchronized String refresh(Context context) {
        String aaid = SdkPreferences.getPref(context, SdkPreferences.APP_AAID);
        String deviceId;
        if (aaid != null && !aaid.equals("")) {
            deviceId = DeviceIdHasher.hashDeviceId("AAID", aaid, context.getPackageName());
        } else {
            deviceId = DeviceIdHasher.hashDeviceId("RANDOM",
                    DeviceIdHasher.randomHex(128, new SecureRandom()), context.getPackageName());
        }
        SdkPreferences.putPref(context, SdkPreferences.DEVICE_ID, deviceId);
        SdkPreferences.putPref(context, SdkPreferences.DEVICE_CREATION_DATE,
                String.valueOf(UtilityFunctions.millisToRoundedSeconds(System.currentTimeMillis())));
        LoggerRegistry.logToSink(LogLevel.DEBUG.minCode, LOG_TAG, "New device id", null);
        return deviceId;
    }

    static void setAaid(String aaid, Context context) {
        String previous = SdkPreferences.getPref(context, SdkPreferences.APP_AAID);
        if (aaid != null && !aaid.equals(previous)) {
            SdkPreferences.putPref(context, SdkPreferences.APP_AAID, aaid);
            refresh(context);
        }
    }

    static void clearDeviceIds(Context context) {
        SdkPreferences.removePref(context, SdkPreferences.DEVICE_ID);
        SdkPreferences.removePref(context, SdkPreferences.DEVICE_CREATION_DATE);
        SdkPreferences.removePref(context, SdkPreferences.APP_AAID);
    }

    /**
     * The creation date of the stored id in seconds, 0 when none is stored.
     */
    static long getDeviceCreationDate() {
        String date = SdkPreferences.getPref(FrameworkState.getContext(), SdkPreferences.DEVICE_CREATION_DATE);
        return date == null ? 0L : Long.parseLong(date);
    }

    /**
     * The device's Android id.
     */
    static String getDeviceIdentifier() {
        return Settings.Secure.getString(FrameworkState.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}

/*
 * Serializes the device id, manufacturer, model, Android release, and the session's SDK name, SDK
 * version, database version and GPS version into one JSON object string.
 */
package com.pritavex.sdk.framework;

import android.os.Build;

import org.json.JSONObject;

/**
 * The device description written beside a log session (its .tdinfo file) and sent with the logs.
 */
final class DeviceInfoBuilder {

    private final LogSessionInfo config;

    DeviceInfoBuilder(LogSessionInfo config) {
        this.config = config;
    }

    String build() throws Exception {
        JSONObject device = new JSONObject();
        // Creates and stores a new device id first if none is stored yet.
        device.put("deviceId", DeviceIds.getDeviceId(config.getContext()));
        device.put("manufacturer", Build.MANUFACTURER);
        device.put("model", Build.MODEL);
        // The release is prefixed, so a release string X becomes Android_X.
        device.put("os", "Android_" + Build.VERSION.RELEASE);
        device.put("sdkName", config.getSdkReportingName());
        device.put("sdkVersion", config.getSdkVersion());
        device.put("dbVersion", config.getDbVersion());
        device.put("gpsVersion", config.getGpsVersion());
        return device.toString();
    }
}

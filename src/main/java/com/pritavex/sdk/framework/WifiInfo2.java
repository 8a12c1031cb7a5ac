/*
 * Captures one reading of the current Wi-Fi connection when it is constructed: SSID, BSSID, signal
 * strength, link speed and frequency. The timestamp and connection type go to ConnectionBase.
 * Every field starts at the alternate error code, so a value keeps that code when it is not read.
 * That happens when onWifi is false, when the service or connection info is missing, or when a
 * read throws.
 */
package com.pritavex.sdk.framework;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Class that represents a snapshot of a Wi-Fi connection, the counterpart of CellConnectionInfo.
 * Values that are not read keep the alternate error code.
 */
class WifiInfo2 extends ConnectionBase {
    private static final String TAG = "TUConnection_Wifi_Info";

    private String ssid = String.valueOf(TUException.getAltErrorCode());
    private String bssid = String.valueOf(TUException.getAltErrorCode());
    private int rssi = TUException.getAltErrorCode();
    private int linkSpeed = TUException.getAltErrorCode();
    private int frequency = TUException.getAltErrorCode();

    /**
     * Reads the current Wi-Fi connection when onWifi is set.
     */
    WifiInfo2(Context context, long timestamp, boolean onWifi, NetworkType3 connectionType) {
        super(timestamp, connectionType);
        if (onWifi) {
            try {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
                if (info != null) {
                    if (info.getSSID() != null) {
                        // The platform wraps the SSID in double quotes; replace removes every
                        // quote character, giving the bare name.
                        ssid = info.getSSID().replace("\"", "");
                    }
                    if (info.getBSSID() != null) {
                        bssid = info.getBSSID();
                    }
                    // These primitives are read whenever info exists, even if the SSID or BSSID
                    // was null.
                    rssi = info.getRssi();
                    linkSpeed = info.getLinkSpeed();
                    frequency = info.getFrequency();
                }
            } catch (Exception ex) {
                // A failure is logged at warning level, and fields not yet set keep the error
                // code.
                LoggerRegistry.logToSink(LogLevel.WARNING.minCode, TAG, "Could not read Wi-Fi info", ex);
            }
        }
    }

    String getSsid() {
        return ssid;
    }

    String getBssid() {
        return bssid;
    }

    int getRssi() {
        return rssi;
    }

    int getLinkSpeed() {
        return linkSpeed;
    }

    int getFrequency() {
        return frequency;
    }
}

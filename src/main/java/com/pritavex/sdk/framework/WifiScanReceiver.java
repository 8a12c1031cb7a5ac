/*
 * On each Wi-Fi scan broadcast, packs the scan results, the last location formatted by
 * LocationListener.formatLocation and the time in rounded seconds into a Bundle tagged
 * "ScanResultReceiver" under "Function". It then starts a DbInsertRunnable for that bundle through
 * InsertDataHelper.spawnInsertTask. Nothing is written before startTime or when the results are
 * missing or empty.
 */
package com.pritavex.sdk.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the system's Wi-Fi scan results and hands them, with the last location, to a
 * DbInsertRunnable that writes the WifiVisibility rows.
 */
class WifiScanReceiver extends BroadcastReceiver {

    private static final String TAG = "TUWifiScanReceiver";

    private final long startTime;

    WifiScanReceiver(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            long now = System.currentTimeMillis();
            // Broadcasts received while the wall clock is still before startTime are dropped.
            if (now < startTime) {
                return;
            }
            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            List<ScanResult> results = wifiManager == null ? null : wifiManager.getScanResults();
            if (results == null || results.isEmpty()) {
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("Function", "ScanResultReceiver");
            // The list is copied into an ArrayList because putParcelableArrayList takes that type.
            bundle.putParcelableArrayList("ScanResults", new ArrayList<ScanResult>(results));
            bundle.putString("Location", LocationListener.formatLocation(GoogleLocationService.getLatitude(),
                    GoogleLocationService.getLongitude(), GoogleLocationService.getAltitude(),
                    GoogleLocationService.getAccuracy(), GoogleLocationService.getBearingAccuracy()));
            // The current time in milliseconds is rounded to seconds, matching the scan's arrival
            // time rather than the write time.
            bundle.putLong("TimeStamp", UtilityFunctions.millisToRoundedSeconds(now));
            InsertDataHelper.spawnInsertTask(new DbInsertRunnable(bundle));
        } catch (Exception e) {
            // Any failure, such as a missing location service value, is logged and that scan is
            // dropped.
            SdkLogController.logException(TAG, "Error handling Wi-Fi scan results", e);
        }
    }
}

/*
 * Handles connectivity-change broadcasts. When the Wi-Fi network reports itself connected, it asks
 * StatsCommunicationService to dispatch queued stat events. Any other action, or a connection that
 * is not Wi-Fi, does nothing.
 */
package com.calldorado.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calldorado.android.DebugLog;

public class WifiReceiver extends BroadcastReceiver
{
    private static final String TAG = WifiReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
        {
            DebugLog.d(TAG, "CONNECTIVITY_ACTION");
            if (isConnectedToWifi(context))
            {
                DebugLog.d(TAG, "isConnectedViaWifi");
                StatsCommunicationService.dispatchEvents(context);
            }
        }

    }

    /**
     * Reports false when the connectivity service is unavailable or has no Wi-Fi NetworkInfo. It
     * reports true only when that info says it is connected.
     */
    private boolean isConnectedToWifi(Context context)
    {
        boolean connected2WiFi = false;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null)
        {
            NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            connected2WiFi = wifiInfo != null && wifiInfo.isConnected();
        }
        DebugLog.d(TAG, "connected2WiFi=" + connected2WiFi);
        return connected2WiFi;
    }
}

package com.calldorado.analytics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

/**
 * Sees that the stored statistics get sent: the daily alarm (ACTION_DAILY_ALARM to StatsReceiver)
 * and the WifiReceiver, which a receiver in the manifest would not get connectivity changes for.
 */
public class StatsManager {

    private boolean wifiReceiverRegistered;

    /** Sets the daily alarm unless it is set, and listens for Wi-Fi once. */
    public synchronized void refresh(Context context) {
        Context appContext = context.getApplicationContext();
        Intent alarm = new Intent(appContext, StatsReceiver.class).setAction("ACTION_DAILY_ALARM");
        int immutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        if (PendingIntent.getBroadcast(appContext, 0, alarm, PendingIntent.FLAG_NO_CREATE | immutable) == null) {
            AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                    AlarmManager.INTERVAL_DAY, PendingIntent.getBroadcast(appContext, 0, alarm, immutable));
        }
        if (!wifiReceiverRegistered) {
            appContext.registerReceiver(new WifiReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            wifiReceiverRegistered = true;
        }
    }
}

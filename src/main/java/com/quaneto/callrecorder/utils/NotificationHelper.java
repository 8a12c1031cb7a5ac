/*
 * Posts and removes status-bar notifications by a caller-chosen id. Each showNotification call
 * looks up the NotificationManager and builds a fresh notification, keeping the manager, builder
 * and pending intent in fields. cancelNotification looks the manager up on its own, so it works
 * without a prior show.
 */
package com.quaneto.callrecorder.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

public class NotificationHelper {
    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;
    private PendingIntent pendingIntent;
    private int notificationId = 1987;
    private Context context;

    public NotificationHelper(Context context){
        this.context = context;
    }

    public void showNotification(int id, int icon, String title, String text ){
        this.notificationManager = (NotificationManager)context.
                getSystemService(Context.NOTIFICATION_SERVICE);
        long notifyTime = System.currentTimeMillis();

        this.builder = new NotificationCompat.Builder(context);
        builder.setContentText(text);
        builder.setContentTitle(title);
        builder.setSmallIcon(icon);
        builder.setWhen(notifyTime);
        Intent intent = new Intent();
        // The tap action wraps an empty Intent with request code 0 and no flags.
        this.pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        builder.setContentIntent(pendingIntent);
        // Posting with an id that is already shown replaces that notification.
        notificationManager.notify(id, builder.build());
    }

    public void cancelNotification(int id){
        NotificationManager mNM  = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.cancel(id);
    }
}

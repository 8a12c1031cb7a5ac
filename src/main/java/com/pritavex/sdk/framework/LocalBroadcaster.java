package com.pritavex.sdk.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The SDK's in-process broadcast bus. Every sender and receiver in the SDK and the app's receivers
 * share one LocalBroadcastManager, which delivers on the main looper.
 */
final class LocalBroadcaster {

    private static LocalBroadcaster instance;

    private final LocalBroadcastManager manager;

    private LocalBroadcaster(Context context) {
        manager = LocalBroadcastManager.getInstance(context.getApplicationContext());
    }

    static synchronized LocalBroadcaster getInstance(Context context) {
        if (instance == null) {
            instance = new LocalBroadcaster(context);
        }
        return instance;
    }

    /**
     * The same bus; its deliveries run on the main looper.
     */
    static LocalBroadcaster getInstance(Context context, Looper looper) {
        return getInstance(context);
    }

    void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        manager.registerReceiver(receiver, filter);
    }

    void unregisterReceiver(BroadcastReceiver receiver) {
        manager.unregisterReceiver(receiver);
    }

    boolean sendBroadcast(Intent intent) {
        return manager.sendBroadcast(intent);
    }
}

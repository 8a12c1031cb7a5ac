package com.calldorado.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calldorado.android.DebugLog;

/**
 * Takes the number search PhoneStateHandler broadcasts (SEARCH, extras iv, phone, isAb,
 * manualSearch) and has CalldoradoCommunicationService send it to the server.
 */
public class SearchReceiver extends BroadcastReceiver {

    private static final String TAG = SearchReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent request = new Intent(context, CalldoradoCommunicationService.class);
        request.putExtras(intent);
        request.putExtra("request", "search");
        try {
            context.startService(request);
        } catch (Exception e) {
            DebugLog.debug(TAG, "Search not sent: " + e);
        }
    }
}

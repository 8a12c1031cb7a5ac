/*
 * On each start, posts the intent's extras to the server's "scrape" path through
 * CalldoradoCommunicationService.post on a new thread. The reply goes through ReplyParser, and the
 * last Search among the parsed parts is kept. A broadcast limited to this app's package then
 * carries that search or the error text. Unlike CalldoradoCommunicationService, it needs no
 * request name and runs even without extras.
 */
package com.calldorado.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.DebugLog;
import com.calldorado.data.Search;
import com.calldorado.util.ReplyParser;

/**
 * Asks the caller-ID server to scrape a number the search did not find (extras country, prefix,
 * number; posted to the server's "scrape" path) and hands the search it finds on as
 * SCRAPPING_COMM_END (extras senderClidInit, search, errorString).
 */
public class DataUtilityService extends Service {

    private static final String TAG = DataUtilityService.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A missing intent or missing extras give an empty Bundle, so an empty form is posted
        // instead of failing.
        final Bundle fields = intent == null || intent.getExtras() == null ? new Bundle() : intent.getExtras();
        new Thread(TAG) {
            @Override
            public void run() {
                Search search = null;
                String error = null;
                try {
                    String reply = CalldoradoCommunicationService.post(getApplicationContext(), "scrape", fields);
                    // If the reply holds several Search parts, the last one wins; with none,
                    // search stays null.
                    for (Object part : ReplyParser.parse(getApplicationContext(), reply)) {
                        if (part instanceof Search) search = (Search) part;
                    }
                } catch (Exception e) {
                    error = e.toString();
                }
                DebugLog.debug(TAG, "search = " + search + ", error = " + error);
                Intent end = new Intent("com.calldorado.android.intent.SCRAPPING_COMM_END");
                // setPackage limits delivery to receivers inside this app.
                end.setPackage(getPackageName());
                // Carries the client config's getInitClid() value, whether or not the scrape
                // succeeded.
                end.putExtra("senderClidInit", CalldoradoApplication.getInstance(getApplicationContext()).getClientConfig().getInitClid());
                end.putExtra("search", search);
                end.putExtra("errorString", error);
                sendBroadcast(end);
                // Stops with this start's id only after the broadcast has been sent.
                stopSelf(startId);
            }
        }.start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}

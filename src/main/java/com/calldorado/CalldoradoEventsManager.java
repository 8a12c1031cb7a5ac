package com.calldorado;

import android.content.Context;
import android.content.Intent;

/**
 * Tells the host app about SDK events: the first successful handshake with the server and
 * communication errors, as broadcasts to this app's own package.
 */
public class CalldoradoEventsManager {

    public static final String ACTION_HANDSHAKE = "com.calldorado.android.intent.HANDSHAKE";
    public static final String ACTION_ERROR = "com.calldorado.android.intent.ERROR";

    private static CalldoradoEventsManager instance;

    public static synchronized CalldoradoEventsManager a() {
        if (instance == null) instance = new CalldoradoEventsManager();
        return instance;
    }

    /** The first server handshake succeeded. */
    public void a(Context context) {
        context.sendBroadcast(new Intent(ACTION_HANDSHAKE).setPackage(context.getPackageName()));
    }

    /** The server could not be reached or answered with an error. */
    public void a(String error, Context context) {
        context.sendBroadcast(new Intent(ACTION_ERROR).setPackage(context.getPackageName()).putExtra("error", error));
    }
}

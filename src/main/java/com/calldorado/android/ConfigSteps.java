package com.calldorado.android;

import android.content.Context;

/**
 * The steps ServerReplyReceiver runs through CalldoradoApplication.b() after a server config
 * (a(), b(), c()) and through c() after a search (a(Context)). Nothing in the code tells what
 * they do beyond being called there, so each only logs that it ran.
 */
public class ConfigSteps {

    private static final String TAG = ConfigSteps.class.getSimpleName();

    public void a() { DebugLog.debug(TAG, "config step a"); }

    public void b() { DebugLog.debug(TAG, "config step b"); }

    public void c() { DebugLog.debug(TAG, "config step c"); }

    public void a(Context context) { DebugLog.debug(TAG, "search step"); }
}

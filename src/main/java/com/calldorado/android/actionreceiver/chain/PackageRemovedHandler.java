/*
 * Handles the package-removed broadcast as one link in a chain of intent handlers. When the action
 * matches and the inherited ready flag is set, it stores the intent and calls
 * SettingsNotifier.handlePackageRemoved with the context. Otherwise it hands the intent to the
 * next handler, if there is one.
 */
package com.calldorado.android.actionreceiver.chain;

import android.content.Context;
import android.content.Intent;

import com.calldorado.android.DebugLog;
import app.callerid.SettingsNotifier;

public class PackageRemovedHandler extends IntentChainHandler
{
    private static final String TAG = PackageRemovedHandler.class.getSimpleName();

    public PackageRemovedHandler(Context context)
    {
        super(context);
    }

    @Override
    public final void handleIntent(Intent intent)
    {
        // getAction() is called before ready is checked, so an intent with no action throws here
        // instead of being forwarded.
        if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED") && ready)
        {
            DebugLog.debug(TAG, " processing intent ...");
            this.intent = intent;
            new SettingsNotifier();
            SettingsNotifier.handlePackageRemoved(context);
        } else
        if (nextHandler != null)
            nextHandler.handleIntent(intent);
    }
}

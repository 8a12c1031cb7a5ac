package com.calldorado.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calldorado.android.DebugLog;

/**
 * Refreshes the dialog's waterfall status on every broadcast it receives; the fill extra is only
 * logged.
 */
class AdReceiver extends BroadcastReceiver
{

    // Called whenever an Intent with the action "ad-received-status" is broadcast.
    @Override
    public void onReceive(Context context, Intent intent) {
        // Get extra data included in the Intent
        boolean fill = intent.getBooleanExtra("fill", false);
        DebugLog.d("mAdReceiver", "Got Fill: "+String.valueOf(fill));

        // The dialog field must be set before the first broadcast arrives.
        dialog.updateWaterfallStatus();
    }

    DebugDialog dialog;
}

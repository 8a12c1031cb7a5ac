/*
 * One link of an intent-handler chain. It consumes the SET_CUSTOM_ICON action by storing the icon
 * extra through XMLAttributes, and forwards any other action to the next handler. Unlike some
 * sibling handlers, it applies no ready check.
 */
package com.calldorado.android.actionreceiver.chain;

import android.content.Context;
import android.content.Intent;

import com.calldorado.android.DebugLog;
import com.calldorado.android.XMLAttributes;

public class CustomIconHandler extends IntentChainHandler {
    private static final String logTag = CustomIconHandler.class.getSimpleName();

    public CustomIconHandler(Context context) {
        super(context);
    }

    @Override
    public final void handleIntent(Intent intent) {
        // The intent must carry an action, because getAction() is dereferenced directly.
        if (intent.getAction().equals("com.calldorado.android.intent.SET_CUSTOM_ICON")) {
            DebugLog.debug(logTag, " processing intent ...");
            this.intent = intent;
            DebugLog.debug(logTag, " processing intent ...");
            String stringExtra = this.intent
                    .getStringExtra("icon");
            // A missing icon extra leaves the current icon unchanged, and the intent is still
            // consumed rather than forwarded.
            if (stringExtra != null) {
                XMLAttributes.get(context).setIcon(stringExtra);
            }
        } else if (nextHandler != null) {
            nextHandler.handleIntent(intent);
        }
    }
}

/*
 * Consumes the TRIGGER_SEND action once ready by passing its from extra to startAction, which
 * calls IntentActions.triggerSend. Other actions, and this one before ready, go to nextHandler.
 */
package com.calldorado.android.actionreceiver.chain;

import android.content.Context;
import android.content.Intent;

import com.calldorado.android.DebugLog;

public class TriggerSendHandler extends IntentChainHandler {
    private static final String logTag = TriggerSendHandler.class.getSimpleName();

    public TriggerSendHandler(Context context) {
        super(context);
    }

    @Override
    public final void handleIntent(Intent intent) {
        if (intent.getAction().equals("com.calldorado.android.intent.TRIGGER_SEND") && ready) {
            DebugLog.debug(logTag, " processing intent ...");
            // from is null when the extra is absent, and it is passed on unchanged.
            this.intent = intent;
            startAction(intent
                    .getStringExtra("from"));
        } else if (nextHandler != null) {
            nextHandler.handleIntent(intent);
        }
    }
}

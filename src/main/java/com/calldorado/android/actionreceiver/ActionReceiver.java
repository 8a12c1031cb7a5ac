/*
 * Builds a fresh chain of seventeen intent handlers for every broadcast that has an action, links
 * each to the next in array order and gives the intent to the first. Since the chain is rebuilt
 * per broadcast, handlers keep no state between broadcasts through this receiver.
 */
package com.calldorado.android.actionreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calldorado.android.DebugLog;
import com.calldorado.android.actionreceiver.chain.BannerStateHandler;
import com.calldorado.android.actionreceiver.chain.ContactManualHandler;
import com.calldorado.android.actionreceiver.chain.CustomIconHandler;
import com.calldorado.android.actionreceiver.chain.InitSdkHandler;
import com.calldorado.android.actionreceiver.chain.IntentChainHandler;
import com.calldorado.android.actionreceiver.chain.MakeCallHandler;
import com.calldorado.android.actionreceiver.chain.PacemakerPackagesHandler;
import com.calldorado.android.actionreceiver.chain.PackageRemovedHandler;
import com.calldorado.android.actionreceiver.chain.PackageReplacedHandler;
import com.calldorado.android.actionreceiver.chain.PhoneStateHandler;
import com.calldorado.android.actionreceiver.chain.PremiumUpdateHandler;
import com.calldorado.android.actionreceiver.chain.PriorityIntentHandler;
import com.calldorado.android.actionreceiver.chain.ReEngagementIntentHandler;
import com.calldorado.android.actionreceiver.chain.ScrappingEndHandler;
import com.calldorado.android.actionreceiver.chain.SendRatingHandler;
import com.calldorado.android.actionreceiver.chain.ServerReplyReceiver;
import com.calldorado.android.actionreceiver.chain.TriggerSendHandler;
import com.calldorado.android.actionreceiver.chain.WicPositionHandler;

/**
 * Receives the SDK's broadcasts and hands each to a newly built chain of intent handlers; the
 * first handler whose action matches takes it, the others pass it on.
 */
public class ActionReceiver extends BroadcastReceiver {

    private static final String TAG = ActionReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast with no intent or no action ends here, and no handler is built.
        if (intent == null || intent.getAction() == null) return;
        DebugLog.debug(TAG, "Received " + intent.getAction());
        // Array order is the order in which handlers see an intent, so moving an entry changes
        // which handler gets the first chance at it.
        IntentChainHandler[] chain = {
                new InitSdkHandler(context),
                new PriorityIntentHandler(context),
                new TriggerSendHandler(context),
                new SendRatingHandler(context),
                new ContactManualHandler(context),
                new MakeCallHandler(context),
                new CustomIconHandler(context),
                new BannerStateHandler(context),
                new WicPositionHandler(context),
                new PremiumUpdateHandler(context),
                new ReEngagementIntentHandler(context),
                new PackageRemovedHandler(context),
                new PackageReplacedHandler(context),
                new ScrappingEndHandler(context),
                new PacemakerPackagesHandler(context),
                new PhoneStateHandler(context),
                new ServerReplyReceiver(context),
        };
        // Links 0 to 1 up to 15 to 16; the last handler gets no next handler, so an intent passed
        // on by it goes no further.
        for (int i = 0; i + 1 < chain.length; i++) chain[i].setNextHandler(chain[i + 1]);
        // The array is never empty, so the first element always exists.
        chain[0].handleIntent(intent);
    }
}

/*
 * Turns broadcasts into Firebase Analytics events and, after the app package is replaced, calls
 * Calldorado again. A "custom_firebase_event" intent carries the event name and two optional
 * string parameters as extras. The second check runs on every intent independently of the first,
 * and each action matches at most one of the two blocks.
 */
package com.quaneto.callrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import com.calldorado.Calldorado;
import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseEventBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        //Receiving Firebase events through this receiver
        if (intent.getAction() != null) {
            if (intent.getAction().equals("custom_firebase_event")) {
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                String eventName = intent.getStringExtra("eventName");
                String imageName = intent.getStringExtra("imageName");
                String fullText = intent.getStringExtra("fullText");

                // Without an eventName nothing is logged. A missing image name or text only drops
                // that key, so an event can be logged with an empty Bundle.
                if (firebaseAnalytics != null && eventName != null) {
                    Log.d("FirebaseEventB","logging firebase event.. eventName = " + eventName + ",     imageName = " + imageName +
                    ",    fullText = " + fullText);
                    Bundle params = new Bundle();
                    if (imageName != null) {
                        params.putString("image_name", imageName);
                    }
                    if (fullText != null) {
                        params.putString("full_text", fullText);
                    }

                    firebaseAnalytics.logEvent(eventName, params);
                }

            }
        }

        //After an app update, pass the colours to Calldorado again
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            Calldorado.a(context, Color.parseColor("#FFFFFF"), Color.parseColor("#a5cafb"), Color.parseColor("#317ee4"));
        }
    }
}

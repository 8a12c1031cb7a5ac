/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics, not served). Analytics
 * services are not rebuilt: logEvent writes the event and its parameters to the log (tag "FA"),
 * where a real upload would start.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder("Logging event: name=").append(name).append(", params={");
        if (params != null) {
            for (String key : params.keySet()) {
                text.append(key).append('=').append(params.get(key)).append(';');
            }
        }
        Log.i("FA", text.append('}').toString());
    }
}

package com.calldorado;

import android.content.Context;

/**
 * Hands a call recording's start or stop to the host app: the number and name go into the
 * "feature_config" preferences, where the host's CalldoradoCustomView reads them
 * (getPhoneNumber/getContactName), with "recording" telling whether a recording runs.
 */
public class CallRecorder {

    public static void record(Context context, String number, String name, boolean start) {
        context.getSharedPreferences("feature_config", Context.MODE_PRIVATE).edit()
                .putString("phone_number", number)
                .putString("contact_name", name)
                .putBoolean("recording", start)
                .commit();
    }
}

package com.calldorado.android;

import android.content.Context;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

/**
 * Ends the active call for CallLogHelper.endCall: through TelecomManager.endCall from Android 9
 * (needs ANSWER_PHONE_CALLS), before that through the ITelephony object the TelephonyManager
 * holds. It throws when no call was ended, so that the caller falls back to a headset-button press.
 */
public class CallHangUpper {

    private static CallHangUpper instance;

    private final Context context;

    private CallHangUpper(Context context) {
        this.context = context;
    }

    public static synchronized CallHangUpper getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != appContext) {
            instance = new CallHangUpper(appContext);
        }
        return instance;
    }

    public void hangUp() throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (!telecomManager.endCall()) {
                throw new IllegalStateException("No call was ended");
            }
            return;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        Method getITelephony = TelephonyManager.class.getDeclaredMethod("getITelephony");
        getITelephony.setAccessible(true);
        Object telephony = getITelephony.invoke(tm);
        telephony.getClass().getMethod("endCall").invoke(telephony);
    }
}

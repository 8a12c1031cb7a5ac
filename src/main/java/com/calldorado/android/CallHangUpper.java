package com.calldorado.android;

import android.content.Context;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

/**
 * Ends the ringing or current call. From Android 9 through the telecom service (it needs
 * ANSWER_PHONE_CALLS), before that through the telephony service's endCall. A failure is
 * thrown to the caller, which then tries another way.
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
            if (!((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).endCall()) {
                throw new IllegalStateException("The telecom service ended no call");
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

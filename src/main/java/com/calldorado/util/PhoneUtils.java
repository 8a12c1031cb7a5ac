package com.calldorado.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.List;

/** Helpers for phone-state intents and phone numbers. */
public class PhoneUtils {

    /** The TelephonyManager.CALL_STATE_* of a PHONE_STATE intent's EXTRA_STATE, or -1. */
    public static int getCallState(Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) return TelephonyManager.CALL_STATE_IDLE;
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) return TelephonyManager.CALL_STATE_RINGING;
        if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) return TelephonyManager.CALL_STATE_OFFHOOK;
        return -1;
    }

    public static String stateName(int state) {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE: return "IDLE";
            case TelephonyManager.CALL_STATE_RINGING: return "RINGING";
            case TelephonyManager.CALL_STATE_OFFHOOK: return "OFFHOOK";
            default: return "UNKNOWN(" + state + ")";
        }
    }

    public static String extrasToString(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) return "{}";
        StringBuilder sb = new StringBuilder("{");
        for (String key : extras.keySet()) {
            if (sb.length() > 1) sb.append(", ");
            sb.append(key).append('=').append(extras.get(key));
        }
        return sb.append('}').toString();
    }

    public static boolean hasCallLogPermission(Context context) {
        return PermissionUtil.hasPermission(context, Manifest.permission.READ_CALL_LOG);
    }

    /** The number without white space, or null. */
    public static String trimNumber(String number) {
        return number == null ? null : number.replaceAll("\\s", "");
    }

    /** The number's digits, with a leading + kept, or null. */
    public static String cleanNumber(String number) {
        if (number == null) return null;
        String digits = number.replaceAll("[^0-9]", "");
        return number.trim().startsWith("+") ? "+" + digits : digits;
    }

    public static boolean isValidNumber(String number) {
        return number != null && number.replace("+", "").length() > 0;
    }

    /** A hidden number comes without digits (null, empty, or the network's negative codes). */
    public static boolean isPrivateNumber(String number) {
        return TextUtils.isEmpty(number) || number.startsWith("-") || cleanNumber(number).replace("+", "").isEmpty();
    }

    public static boolean isEmergencyNumber(List<String> emergencyNumbers, String number) {
        return number != null && emergencyNumbers != null && emergencyNumbers.contains(cleanNumber(number));
    }
}

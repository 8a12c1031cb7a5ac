package com.calldorado.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

/** Formats a number for the device's country. */
public class PhoneNumberFormatter {

    /** {E.164 form, national number}, or {number} when it can't be parsed. */
    public static String[] format(Context context, String number) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String region = tm == null ? null : tm.getSimCountryIso();
            if (TextUtils.isEmpty(region)) region = Locale.getDefault().getCountry();
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber parsed = util.parse(number, region.toUpperCase(Locale.US));
            return new String[]{util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164),
                    String.valueOf(parsed.getNationalNumber())};
        } catch (Exception e) {
            return new String[]{number};
        }
    }
}

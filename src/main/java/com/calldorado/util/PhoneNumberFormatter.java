package com.calldorado.util;

import android.content.Context;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/** Formats a number for the device's country. */
public class PhoneNumberFormatter {

    /** {E.164 form, national number}, or {number} when it can't be parsed. */
    public static String[] format(Context context, String number) {
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber parsed = util.parse(number, CalldoradoUtils.getDeviceRegion(context));
            return new String[]{util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164),
                    String.valueOf(parsed.getNationalNumber())};
        } catch (Exception e) {
            return new String[]{number};
        }
    }
}

package com.calldorado.util;

import android.telephony.PhoneNumberUtils;

/** Number checks for call blocking. */
public class PhoneUtil {

    /** A hidden caller has no number. */
    public static boolean isHidden(String number) {
        return PhoneUtils.isPrivateNumber(number);
    }

    public static boolean comparePhones(String number1, String number2) {
        return number1 != null && number2 != null && PhoneNumberUtils.compare(number1, number2);
    }
}

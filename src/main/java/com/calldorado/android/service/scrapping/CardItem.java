package com.calldorado.android.service.scrapping;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Country names by calling code, for CountryResolver. */
public class CardItem {

    /** The English name of the main region of each calling code. */
    public Map<Integer, String> getCountryNames() {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        Map<Integer, String> names = new HashMap<>();
        for (int code : util.getSupportedCallingCodes()) {
            String region = util.getRegionCodeForCountryCode(code);
            names.put(code, new Locale("", region).getDisplayCountry(Locale.ENGLISH));
        }
        return names;
    }
}

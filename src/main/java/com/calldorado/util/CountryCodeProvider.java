package com.calldorado.util;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The dial code of every region the phone-number library knows, by ISO country code.
 */
public class CountryCodeProvider {

    public Map<String, Integer> getCountryCodes() {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        Map<String, Integer> codes = new HashMap<>();
        for (String region : util.getSupportedRegions()) {
            codes.put(region, util.getCountryCodeForRegion(region));
        }
        return codes;
    }
}

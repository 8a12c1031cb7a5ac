package com.calldorado.android.service.scrapping;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The idea is that a Country can be resolved from either a phone number or the current locale settings of the device.
 */

public class CountryResolver {

    private static final String LOG_TAG = CountryResolver.class.getSimpleName();

    /**
     * Using google's libphonenumber library, we check if the provided number begins with an
     * international prefix and look up the name for its calling code. If not, we refer to the
     * Sim card or locale settings of the device.
     *
     * @param context
     * @param phone number
     * @return null if no country is found or the matched Country object
     */
    public static Country fromPhoneNumber(Context context, String phone) {
        Country ret = null;

        CardItem cardItem = new CardItem();
        String name;
        String code;

        // A number with neither prefix falls through to the SIM/locale lookup. A null phone throws
        // NullPointerException here.
        if (phone.startsWith("+")) {
            try {
                // An empty default region works because the leading "+" carries the calling code.
                // If parsing fails, ret stays null.
                Phonenumber.PhoneNumber numberInfo = PhoneNumberUtil.getInstance().parse(phone, "");
                code = "+" + String.valueOf(numberInfo.getCountryCode());
                // name is null when the map has no entry for this calling code.
                name = cardItem.getCountryNames().get(numberInfo.getCountryCode());
                ret = new Country(name, code);
            } catch (NumberParseException e) {
                e.printStackTrace();
            }
        } else if (phone.startsWith("00")){
            try {
                // "00" is treated as an international prefix, so "0044..." is parsed as "+44..."
                // and gives code "+44".
                Phonenumber.PhoneNumber numberInfo = PhoneNumberUtil.getInstance().parse("+" + phone.substring(2), "");
                code = "+" + String.valueOf(numberInfo.getCountryCode());
                name = cardItem.getCountryNames().get(numberInfo.getCountryCode());
                ret = new Country(name, code);
            } catch (NumberParseException e) {
                e.printStackTrace();
            }

        } else {

            Country localeCountry = fromSimOrLocale(context);
            if (localeCountry != null) {
                // localeCountry.name holds an ISO region code (see loadAllCountries). For example,
                // "DE" gives 49 and code "+49", while an unknown region gives "+0".
                code = "+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(localeCountry.name);
                name = localeCountry.name;
                ret = new Country(name,code);
            } else {
                ret = null;
            }
        }
        return ret;
    }

    /**
     * Resolves the country code based on the provided locale or Sim card.
     *
     * @param context The context
     * @return Country or null if not found
     */
    private static Country fromSimOrLocale(Context context) {

        if (context != null) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A null SIM ISO returns null with no locale fallback. An empty one falls back to the
            // configuration locale.
            if (tm.getSimCountryIso() != null) {
                String locale = tm.getSimCountryIso();
                if (locale == null || TextUtils.isEmpty(locale)) {
                    locale = context.getResources().getConfiguration().locale.getCountry();
                    for (Country c : loadAllCountries()) {
                        // Matching ignores case, so a SIM value such as "de" matches code "DE".
                        if (c.code.toLowerCase().equalsIgnoreCase(locale.toLowerCase())) {
                            return c;
                        }
                    }
                } else {
                    for (Country c : loadAllCountries()) {
                        if (c.code.toLowerCase().equalsIgnoreCase(locale.toLowerCase())) {
                            return c;
                        }
                    }
                }
            }

        }

        return null;
    }


    /**
     * Loads all the available countries from the ISO country codes known to Locale.
     *
     * @return the list of countries
     */
    private static List<Country> loadAllCountries() {

        final List<Country> countries = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            Country country = new Country();
            country.code = code;
            Locale locale = new Locale("", code);

            // getCountry() on Locale("", code) returns the code itself, so name equals code, for
            // example "FR". alias stays null.
            country.name = locale.getCountry();
            countries.add(country);
        }

        return countries;
    }
}

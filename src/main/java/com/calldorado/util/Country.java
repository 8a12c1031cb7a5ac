package com.calldorado.util;

/**
 * A country as the pickers show it: its name, dial code (digits, no "+") and two-letter ISO code.
 * Countries sort by name.
 */
public class Country implements Comparable<Country> {

    public String name;
    public String dialCode;
    public String isoCode;

    public Country(String name, String dialCode, String isoCode) {
        this.name = name;
        this.dialCode = dialCode;
        this.isoCode = isoCode;
    }

    @Override
    public int compareTo(Country other) {
        return name.compareTo(other.name);
    }
}

package com.alvonia.insight.utils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AirportUtils {

	// a host name whose first label starts with three letters and then has digits, a dash or nothing
	private static final Pattern AIRPORT = Pattern.compile("^([a-zA-Z]{3})(\\d*|-.*)$");

	/**
	 * The airport code that a latency server is named after, as the three letters its host name
	 * starts with ("fra2.example.net" gives "FRA"); "" for an address or another name.
	 */
	public static String getAirportCode(String address) {
		if (address == null || address.indexOf('.') < 0) {
			return "";
		}
		Matcher matcher = AIRPORT.matcher(address.substring(0, address.indexOf('.')));
		return matcher.matches() ? matcher.group(1).toUpperCase(Locale.US) : "";
	}
}

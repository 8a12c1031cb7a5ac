/*
 * Reads the current WiFi connection into a WifiInfo, and returns it empty when there is no
 * connection or the SSID is unavailable.
 */
package com.alvonia.insight.controller;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.alvonia.insight.data.WifiInfo;

/**
 * Reads the connected WiFi network; without one the fields stay empty.
 */
public class WifiController {

	private static final String UNKNOWN_SSID = "<unknown ssid>";

	private final WifiManager wifiManager;

	public WifiController(Context context) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public WifiInfo getWifiInfo() {
		WifiInfo info = new WifiInfo();
		android.net.wifi.WifiInfo connection = wifiManager == null ? null : wifiManager.getConnectionInfo();
		// The platform reports "<unknown ssid>" when no network is connected or the name cannot be
		// read; such a result stays empty.
		if (connection == null || connection.getSSID() == null || UNKNOWN_SSID.equals(connection.getSSID())) {
			return info;
		}
		info.WifiSSID_Full = connection.getSSID();
		// Removes one leading and one trailing quote, so a reported "Home" in quotes becomes Home.
		info.WifiSSID = info.WifiSSID_Full.replaceAll("^\"|\"$", "");
		info.WifiBSSID = connection.getBSSID() == null ? "" : connection.getBSSID();
		info.WifiRxLev = connection.getRssi();
		return info;
	}
}

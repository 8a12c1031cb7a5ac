package com.alvonia.insight.data;

import java.io.Serializable;

/**
 * The connected WiFi network; WifiSSID is the name without quotes, WifiSSID_Full as reported.
 */
public class WifiInfo implements Serializable, Cloneable {

	public String WifiSSID = "";
	public String WifiSSID_Full = "";
	public String WifiBSSID = "";
	public int WifiRxLev;

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}

/*
 * Plain record of eight public latitude/longitude doubles, one pair each for Wi-Fi and 2G, 3G and
 * 4G mobile, all starting at 0.0.
 */
package com.alvonia.insight.database.metrics;

public class TTRLocation {
	
	// Lat / Long of speed samples	
	public double RvWifiLat=0.0;
	public double RvWifiLong=0.0;  
	
	public double RvMobile2gLat=0.0;
	public double RvMobile2gLong=0.0;
	
	public double RvMobile3gLat=0.0;
	public double RvMobile3gLong=0.0;
	
	public double RvMobile4gLat=0.0;
	public double RvMobile4gLong=0.0;

}

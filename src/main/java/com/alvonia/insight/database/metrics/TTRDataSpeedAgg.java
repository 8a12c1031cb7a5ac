package com.alvonia.insight.database.metrics;

/**
 * Aggregated speed (bit/s) per network type. All start at 0.0.
 */
public class TTRDataSpeedAgg {

	public double RvWifiSpeed=0.0;
	public double RvMobile2gSpeed=0.0;
	public double RvMobile3gSpeed=0.0;
	public double RvMobile4gSpeed=0.0;

}

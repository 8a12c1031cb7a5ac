package com.alvonia.insight.data;

/**
 * Battery level in percent and whether the device is charging.
 */
public class BatteryInfo {

	public float BatteryLevel = -1;
	public boolean IsCharging;
}

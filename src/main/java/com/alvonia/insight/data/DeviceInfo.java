package com.alvonia.insight.data;

/**
 * Static data of the device.
 */
public class DeviceInfo {

	public String DeviceManufacturer = "";
	public String DeviceName = "";
	public String OSVersion = "";
	public int SdkVersion;
}

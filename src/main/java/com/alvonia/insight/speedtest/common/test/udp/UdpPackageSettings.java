package com.alvonia.insight.speedtest.common.test.udp;

/**
 * Packet settings of one UDP direction: rate packets a second of packageSize bytes (at least 16)
 * are sent for slots status slots of interval ms each.
 */
public class UdpPackageSettings {

	public int packageSize;
	public int rate;
	public int interval;
	public int slots;
}

package com.alvonia.insight.speedtest.common.test.udp;

/**
 * Packet settings of one UDP direction: packet size in bytes, and status slots of interval ms.
 */
public class UdpPackageSettings {

	public int packageSize;
	public int interval;
	public int slots;
}

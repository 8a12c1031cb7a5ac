package com.alvonia.insight.data;

/**
 * Byte counters since boot, over all interfaces and over mobile ones.
 */
public class TrafficInfo {

	public long TotalRxBytes;
	public long TotalTxBytes;
	public long MobileRxBytes;
	public long MobileTxBytes;
}

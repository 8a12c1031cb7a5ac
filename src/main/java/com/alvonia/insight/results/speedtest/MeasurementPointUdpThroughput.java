package com.alvonia.insight.results.speedtest;

import com.alvonia.insight.enums.ConnectionTypes;

/**
 * Packets received in one UDP slot, their rate in bit/s and mean jitter in ms.
 */
public class MeasurementPointUdpThroughput {

	public long Delta;
	public int PackagesReceived;
	public int ThroughputRate;
	public double Jitter;
	public ConnectionTypes ConnectionType = ConnectionTypes.Unknown;
	public String NetworkType = "";
	public int RxLev;
	public int WifiRxLev;
}

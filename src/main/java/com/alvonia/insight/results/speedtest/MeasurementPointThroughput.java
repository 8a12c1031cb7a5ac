package com.alvonia.insight.results.speedtest;

import com.alvonia.insight.enums.ConnectionTypes;

/**
 * Bytes moved in one sample interval and their rate in bit/s; Delta is the interval's end in ms
 * since the test start.
 */
public class MeasurementPointThroughput {

	public long Delta;
	public long BytesTransmitted;
	public int ThroughputRate;
	public ConnectionTypes ConnectionType = ConnectionTypes.Unknown;
	public String NetworkType = "";
	public int RxLev;
	public int WifiRxLev;
}

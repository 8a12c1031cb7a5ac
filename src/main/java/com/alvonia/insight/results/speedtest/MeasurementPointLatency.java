package com.alvonia.insight.results.speedtest;

import com.alvonia.insight.enums.ConnectionTypes;

/**
 * One ping; Rtt stays -1 when it got no answer. Delta is ms since the test start.
 */
public class MeasurementPointLatency {

	public long Delta;
	public ConnectionTypes ConnectionType = ConnectionTypes.Unknown;
	public String NetworkType = "";
	public int RxLev;
	public int Rtt = -1;
}

/*
 * Extends the common test result with UDP measurement points and an average rate for each
 * direction. calculateClientStats and calculateServerStats each copy a list of points into that
 * direction's array and store the list's integer mean; calling one again replaces its earlier
 * values.
 */
package com.alvonia.insight.results;

import com.alvonia.insight.results.speedtest.MeasurementPointUdpThroughput;

import java.util.List;

/**
 * A UDP test: points and average rate for the direction to the client and to the server.
 */
public class UdpThroughputResult extends P3TestResult {

	public int MeasurementPackageSizeClient;
	public int MeasurementPackageSizeServer;
	/**
	 * Empty arrays until a calculate method runs, so an untested direction has no points and an
	 * average of 0.
	 */
	public MeasurementPointUdpThroughput[] MeasurementPointsClient = new MeasurementPointUdpThroughput[0];
	public MeasurementPointUdpThroughput[] MeasurementPointsServer = new MeasurementPointUdpThroughput[0];
	public int ThroughputRateAvgClient;
	public int ThroughputRateAvgServer;

	public UdpThroughputResult() {
	}

	public UdpThroughputResult(String projectId, String guid) {
		super(projectId, guid);
	}

	/**
	 * Copies the list into a new array, so later changes to the list leave the stored array alone,
	 * though the point objects themselves are shared.
	 */
	public void calculateClientStats(List<MeasurementPointUdpThroughput> points) {
		MeasurementPointsClient = points.toArray(new MeasurementPointUdpThroughput[points.size()]);
		ThroughputRateAvgClient = average(points);
	}

	public void calculateServerStats(List<MeasurementPointUdpThroughput> points) {
		MeasurementPointsServer = points.toArray(new MeasurementPointUdpThroughput[points.size()]);
		ThroughputRateAvgServer = average(points);
	}

	/**
	 * Integer mean of ThroughputRate, summed in a long so that many large rates cannot overflow
	 * before the division; rates 1000, 1500 and 2001 give 4501 / 3 = 1500, truncated. An empty
	 * list gives 0 instead of dividing by zero.
	 */
	private static int average(List<MeasurementPointUdpThroughput> points) {
		if (points.isEmpty()) {
			return 0;
		}
		long sum = 0;
		for (MeasurementPointUdpThroughput point : points) {
			sum += point.ThroughputRate;
		}
		return (int) (sum / points.size());
	}
}

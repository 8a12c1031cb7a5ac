package com.alvonia.insight.results;

import com.alvonia.insight.results.speedtest.MeasurementPointThroughput;

import java.util.List;

/**
 * A TCP download or upload: its points and the rates over them in bit/s.
 */
public class BandwidthResult extends P3TestResult {

	public int MeasurementDuration;
	public long BytesTransmitted;
	public MeasurementPointThroughput[] MeasurementPoints = new MeasurementPointThroughput[0];
	public int ThroughputRateAvg;
	public int ThroughputRateMin;
	public int ThroughputRateMax;

	public BandwidthResult() {
	}

	public BandwidthResult(String projectId, String guid) {
		super(projectId, guid);
	}

	/**
	 * The average is over the whole transfer (all bytes over the measurement duration) when the
	 * duration is known, else the mean of the point rates.
	 */
	public void calculateStats(List<MeasurementPointThroughput> points) {
		MeasurementPoints = points.toArray(new MeasurementPointThroughput[points.size()]);
		if (points.isEmpty()) {
			return;
		}
		long bytes = 0;
		long rateSum = 0;
		ThroughputRateMin = Integer.MAX_VALUE;
		ThroughputRateMax = 0;
		for (MeasurementPointThroughput point : points) {
			bytes += point.BytesTransmitted;
			rateSum += point.ThroughputRate;
			ThroughputRateMin = Math.min(ThroughputRateMin, point.ThroughputRate);
			ThroughputRateMax = Math.max(ThroughputRateMax, point.ThroughputRate);
		}
		if (MeasurementDuration > 0) {
			ThroughputRateAvg = (int) (8 * bytes * 1000 / MeasurementDuration);
		} else {
			ThroughputRateAvg = (int) (rateSum / points.size());
		}
	}
}

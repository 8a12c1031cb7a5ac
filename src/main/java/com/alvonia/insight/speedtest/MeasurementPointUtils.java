/*
 * Turns raw test figures into measurement points and maps engine error codes to
 * SpeedtestEngineError. getRadioInfoForRange and getWifiInfoForRange use sampleIndex to pick the
 * sample for a range. The create methods then copy that sample's connection type, network type and
 * signal levels into the point.
 */
package com.alvonia.insight.speedtest;

import com.alvonia.engine.EngineErrorCode;
import com.alvonia.insight.data.RadioInfo;
import com.alvonia.insight.data.WifiInfo;
import com.alvonia.insight.results.speedtest.MeasurementPointLatency;
import com.alvonia.insight.results.speedtest.MeasurementPointThroughput;
import com.alvonia.insight.results.speedtest.MeasurementPointUdpThroughput;

import java.util.List;

/**
 * Builds measurement points. Radio and WiFi samples are taken one per interval from the test
 * start, so the sample of a range is the one at index start / interval.
 */
public class MeasurementPointUtils {

	/**
	 * An empty sample list gives a fresh RadioInfo, so the caller always gets an object to read.
	 */
	public static RadioInfo getRadioInfoForRange(int start, int interval, List<RadioInfo> samples) {
		if (samples.isEmpty()) {
			return new RadioInfo();
		}
		return samples.get(sampleIndex(start, interval, samples.size()));
	}

	public static WifiInfo getWifiInfoForRange(int start, int interval, List<WifiInfo> samples) {
		if (samples.isEmpty()) {
			return new WifiInfo();
		}
		return samples.get(sampleIndex(start, interval, samples.size()));
	}

	/**
	 * rtt is narrowed to int, so a value of -1 passes through unchanged.
	 */
	public static MeasurementPointLatency createLatencyPoint(long rtt, RadioInfo radio, long delta) {
		MeasurementPointLatency point = new MeasurementPointLatency();
		point.Rtt = (int) rtt;
		point.Delta = delta;
		point.ConnectionType = radio.ConnectionType;
		point.NetworkType = radio.NetworkType;
		point.RxLev = radio.RXLevel;
		return point;
	}

	/**
	 * Returns null for an interval that is not positive, since no rate follows from it.
	 */
	public static MeasurementPointThroughput createThroughputPoint(long bytes, long interval, RadioInfo radio, WifiInfo wifi, long delta) {
		if (interval <= 0) {
			return null;
		}
		MeasurementPointThroughput point = new MeasurementPointThroughput();
		point.BytesTransmitted = bytes;
		// Converts bytes over interval ms to bit/s: 8 bits per byte, times 1000 ms per second. For
		// example, 125000 bytes in 500 ms gives 8 * 125000 * 1000 / 500 = 2000000. The value is
		// computed in long and then narrowed to int.
		point.ThroughputRate = (int) (8 * bytes * 1000 / interval);
		point.Delta = delta;
		point.ConnectionType = radio.ConnectionType;
		point.NetworkType = radio.NetworkType;
		point.RxLev = radio.RXLevel;
		point.WifiRxLev = wifi.WifiRxLev;
		return point;
	}

	public static MeasurementPointUdpThroughput createUdpThroughputPoint(long firstPkgTime, long lastPkgTime, int pkgSize, int pkgsReceived, long jitterSum, int jitterPkgCnt, RadioInfo radio, WifiInfo wifi, long delta) {
		MeasurementPointUdpThroughput point = new MeasurementPointUdpThroughput();
		point.Delta = delta;
		point.PackagesReceived = pkgsReceived;
		// The rate uses the span between first and last arrival. When the two times are equal,
		// ThroughputRate stays 0 instead of dividing by zero. For example, 10 packets of 1000
		// bytes over 100 ms give 8 * 1000 * 10 * 1000 / 100 = 800000 bit/s.
		if (lastPkgTime > firstPkgTime) {
			point.ThroughputRate = (int) (8L * pkgSize * pkgsReceived * 1000 / (lastPkgTime - firstPkgTime));
		}
		// Mean jitter per counted packet; it stays 0 when no packet was counted.
		if (jitterPkgCnt > 0) {
			point.Jitter = jitterSum / (double) jitterPkgCnt;
		}
		point.ConnectionType = radio.ConnectionType;
		point.NetworkType = radio.NetworkType;
		point.RxLev = radio.RXLevel;
		point.WifiRxLev = wifi.WifiRxLev;
		return point;
	}

	/**
	 * Maps by constant name, so every EngineErrorCode name must also exist in
	 * SpeedtestEngineError; otherwise valueOf throws IllegalArgumentException.
	 */
	public static SpeedtestEngineError toSpeedtestEngineError(EngineErrorCode code) {
		return SpeedtestEngineError.valueOf(code.name());
	}

	/**
	 * Finds the sample for a range starting start ms in: start / interval, clamped to the last
	 * sample. For example, start 3500 with interval 1000 gives 3, or 1 when only 2 samples exist;
	 * a non-positive interval gives 0.
	 */
	private static int sampleIndex(int start, int interval, int size) {
		int index = interval > 0 ? start / interval : 0;
		return Math.min(index, size - 1);
	}
}

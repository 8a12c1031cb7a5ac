package com.alvonia.insight.results;

import com.alvonia.insight.controller.RadioController;
import com.alvonia.insight.enums.ConnectionTypes;
import com.alvonia.insight.enums.MeasurementTypes;
import com.alvonia.insight.enums.NetworkGenerations;
import com.alvonia.insight.enums.ScreenStates;
import com.alvonia.insight.results.speedtest.MeasurementPointLatency;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A latency test (ICMP or TCP ping): its points, round-trip statistics over the answered ones and
 * the share of points per radio access technology.
 */
public class LatencyResult extends P3TestResult {

	public String LtrId = "";
	public MeasurementTypes MeasurementType;
	public ScreenStates ScreenStateOnStart = ScreenStates.Unknown;
	public ScreenStates ScreenStateOnEnd = ScreenStates.Unknown;
	public int Pings;
	public int Pause;
	public int SuccessfulPings;
	public long DurationOverall;
	public long DurationOverallNoSleep;
	public String AirportCode = "";
	public MeasurementPointLatency[] MeasurementPoints = new MeasurementPointLatency[0];
	public int RttMin = -1;
	public int RttMax = -1;
	public double RttAvg = -1;
	public int RttMedian = -1;
	public double RatShareWiFi;
	public double RatShare2G;
	public double RatShare3G;
	public double RatShare4G;

	public LatencyResult() {
	}

	public LatencyResult(String projectId, String guid) {
		super(projectId, guid);
	}

	public void calculateStats(List<MeasurementPointLatency> points) {
		MeasurementPoints = points.toArray(new MeasurementPointLatency[points.size()]);
		List<Integer> rtts = new ArrayList<Integer>();
		for (MeasurementPointLatency point : points) {
			if (point.Rtt != -1) {
				rtts.add(point.Rtt);
			}
		}
		if (rtts.isEmpty()) {
			return;
		}
		Collections.sort(rtts);
		long sum = 0;
		for (int rtt : rtts) {
			sum += rtt;
		}
		RttMin = rtts.get(0);
		RttMax = rtts.get(rtts.size() - 1);
		RttAvg = sum / (double) rtts.size();
		RttMedian = rtts.get(rtts.size() / 2);
	}

	public void calcRatShare(MeasurementPointLatency[] points) {
		if (points.length == 0) {
			return;
		}
		int wifi = 0, gen2 = 0, gen3 = 0, gen4 = 0;
		for (MeasurementPointLatency point : points) {
			if (point.ConnectionType == ConnectionTypes.WiFi) {
				wifi++;
				continue;
			}
			NetworkGenerations generation = RadioController.generationOf(point.NetworkType);
			if (generation == NetworkGenerations.Gen2) {
				gen2++;
			} else if (generation == NetworkGenerations.Gen3) {
				gen3++;
			} else if (generation == NetworkGenerations.Gen4) {
				gen4++;
			}
		}
		RatShareWiFi = wifi / (double) points.length;
		RatShare2G = gen2 / (double) points.length;
		RatShare3G = gen3 / (double) points.length;
		RatShare4G = gen4 / (double) points.length;
	}
}

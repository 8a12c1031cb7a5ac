/*
 * Holds the fields common to speed and latency test results: identifiers, outcome, connect
 * timings, and snapshots of battery, location, memory, radio, time, traffic and Wi-Fi taken at
 * start and at end. Subclasses such as UdpThroughputResult add their own measurement data.
 */
package com.alvonia.insight.results;

import com.alvonia.insight.data.BatteryInfo;
import com.alvonia.insight.data.DeviceInfo;
import com.alvonia.insight.data.LocationInfo;
import com.alvonia.insight.data.MemoryInfo;
import com.alvonia.insight.data.QuestionAnswerPair;
import com.alvonia.insight.data.RadioInfo;
import com.alvonia.insight.data.TimeInfo;
import com.alvonia.insight.data.TrafficInfo;
import com.alvonia.insight.data.WifiInfo;
import com.alvonia.insight.enums.IpVersions;
import com.alvonia.insight.enums.SpeedtestEndStates;
import com.alvonia.insight.speedtest.SpeedtestEngineError;

/**
 * Fields shared by the speed and latency test results, with the device state at start and end.
 */
public class P3TestResult extends BaseResult {

	public String GUID = "";
	public IpVersions IpVersion = IpVersions.Unknown;
	public String Server = "";
	public String Meta = "";
	public String CampaignId = "";
	public String SequenceID = "";
	public String CustomerID = "";
	public String IMEI = "";
	public String IMSI = "";
	/**
	 * Starts as an empty array rather than null, so a result without a questionnaire still has a
	 * list to read.
	 */
	public QuestionAnswerPair[] QuestionAnswerList = new QuestionAnswerPair[0];
	public String QuestionnaireName = "";
	/**
	 * The defaults OK and Unknown mean no error and no end state have been set yet; Success stays
	 * false until it is set.
	 */
	public SpeedtestEngineError TestErrorReason = SpeedtestEngineError.OK;
	public SpeedtestEndStates TestEndState = SpeedtestEndStates.Unknown;
	public boolean Success;
	public long ConnectingTimeControlServer;
	public long ConnectingTimeTestServerControl;
	public long ConnectingTimeTestServerSockets;
	public DeviceInfo DeviceInfo;

	/**
	 * Each OnStart field pairs with an OnEnd field of the same type, so a change during the test
	 * is read by comparing the two; all stay null until filled.
	 */
	public BatteryInfo BatteryInfoOnStart;
	public BatteryInfo BatteryInfoOnEnd;
	public LocationInfo LocationInfoOnStart;
	public LocationInfo LocationInfoOnEnd;
	public MemoryInfo MemoryInfoOnStart;
	public MemoryInfo MemoryInfoOnEnd;
	public RadioInfo RadioInfoOnStart;
	public RadioInfo RadioInfoOnEnd;
	public TimeInfo TimeInfoOnStart;
	public TimeInfo TimeInfoOnEnd;
	public TrafficInfo TrafficInfoOnStart;
	public TrafficInfo TrafficInfoOnEnd;
	public WifiInfo WifiInfoOnStart;
	public WifiInfo WifiInfoOnEnd;

	public P3TestResult() {
	}

	/**
	 * Passes projectId to BaseResult and sets the test's GUID; the no-argument constructor leaves
	 * GUID empty.
	 */
	public P3TestResult(String projectId, String guid) {
		super(projectId);
		GUID = guid;
	}
}

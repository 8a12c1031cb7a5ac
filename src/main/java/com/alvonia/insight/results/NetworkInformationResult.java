/*
 * Holds one coverage record's network state as public fields that keep their defaults (empty
 * strings, Unknown screen and call states, null info objects) until the caller fills them.
 */
package com.alvonia.insight.results;

import com.alvonia.insight.data.CellInfo;
import com.alvonia.insight.data.LocationInfo;
import com.alvonia.insight.data.RadioInfo;
import com.alvonia.insight.data.TimeInfo;
import com.alvonia.insight.data.WifiInfo;
import com.alvonia.insight.enums.ScreenStates;
import com.alvonia.insight.enums.TriggerEvents;
import com.alvonia.insight.enums.voice.CallStates;

/**
 * A coverage record: the network state at one location fix or out-of-service second.
 */
public class NetworkInformationResult extends BaseResult {

	public String InstanceId = "";
	/**
	 * Marked transient, so any serialization that honours the modifier skips it, while the
	 * Timestamp string is written.
	 */
	public transient long timestampMillis;
	public LocationInfo LocationInfo;
	public RadioInfo RadioInfo;
	public CellInfo[] CellInfo;
	public WifiInfo WifiInfo;
	public TimeInfo TimeInfo;
	public String Timestamp = "";
	public TriggerEvents TriggerEvent;
	public ScreenStates ScreenState = ScreenStates.Unknown;
	public CallStates CallState = CallStates.Unknown;

	public NetworkInformationResult() {
	}

	/**
	 * Passes projectId to BaseResult and ties the record to an instance; the no-argument
	 * constructor leaves InstanceId empty.
	 */
	public NetworkInformationResult(String projectId, String instanceId) {
		super(projectId);
		InstanceId = instanceId;
	}
}

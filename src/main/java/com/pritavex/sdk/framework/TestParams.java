/*
 * Carries one network test's parameters as received: JSON arrays, a JSON object of extras, and
 * string fields that callers such as QoSHelper convert with Integer.parseInt when they use them.
 * Only the timeout is parsed here, at construction, and every field is then read through getters.
 */
package com.pritavex.sdk.framework;

import org.json.JSONArray;
import org.json.JSONObject;

class TestParams {
	private JSONArray sizes = null;
	private JSONArray intervals = null;
	private JSONArray times = null;
	private JSONArray ids = null;
	/**
	 * QoSHelper.runBothDirections parses typeIndex into a ConnectionTypes code. It also multiplies
	 * duration and downloadDuration by 1000 for the download and upload tests.
	 */
	private String typeIndex = null;
	private String duration = null;
	private String downloadDuration = null;
	private String serverUrl = null;
	/**
	 * Stays 0 when the constructor gets a null timeout string.
	 */
	private long timeout = 0;
	private String deviceId = null;
	private JSONObject extras = null;
	private String serverAddress = null;
	private String testId = null;
	private String sessionId = null;
	/**
	 * QoSHelper.runTest parses these raw strings: waitTime as seconds and packetDelay as the
	 * millisecond gap between sends. A null or non-numeric value fails there, where runTest turns
	 * the exception into an error result.
	 */
	private String packetSize = null;
	private String packetCount = null;
	private String waitTime = null;
	private String packetDelay = null;

	protected TestParams(JSONArray sizes, JSONArray intervals, JSONArray times, JSONArray ids,
			String typeIndex, String duration, String downloadDuration, String url,
			String timeout, String deviceId, JSONObject extras, String serverAddress,
			String testId, String sessionId, String packetSize, String packetCount,
			String waitTime, String packetDelay) {
		this.sizes = sizes;
		this.intervals = intervals;
		this.times = times;
		this.ids = ids;
		this.typeIndex = typeIndex;
		this.duration = duration;
		this.downloadDuration = downloadDuration;
		this.serverUrl = url;
		// A null string skips parsing. A non-numeric one makes Long.parseLong throw
		// NumberFormatException out of the constructor.
		if(timeout != null) {
			this.timeout = Long.parseLong(timeout);
		}
		this.deviceId = deviceId;
		this.extras = extras;
		this.serverAddress = serverAddress;
		this.testId = testId;
		this.sessionId = sessionId;
		this.packetSize = packetSize;
		this.packetCount = packetCount;
		this.waitTime = waitTime;
		this.packetDelay = packetDelay;
	}
	
	protected JSONArray getSizes() {
		return sizes;
	}
	
	protected JSONArray getIntervals() {
		return intervals;
	}
	
	protected JSONArray getTimes() {
		return times;
	}
	
	protected JSONArray getIds() {
		return ids;
	}
	
	protected String getServerUrl() {
		return serverUrl;
	}

	protected long getTimeout() {
		return timeout;
	}
	
	protected String getDeviceId() {
		return deviceId;
	}
	
	protected JSONObject getExtras() {
		return extras;
	}
	
	protected String getServerAddress() {
		return serverAddress;
	}
	
	protected String getTestId() {
		return testId;
	}

	protected String getSessionId() {
		return sessionId;
	}

	protected String getTypeIndex() {
		return typeIndex;
	}

	protected String getDuration() {
		return duration;
	}
	
	protected String getDownloadDuration() {
		return downloadDuration;
	}
	
	protected String getPacketSize() {
		return packetSize;
	}

	protected String getPacketCount() {
		return packetCount;
	}

	protected String getWaitTime() {
		return waitTime;
	}
	
	protected String getPacketDelay() {
		return packetDelay;
	}
}

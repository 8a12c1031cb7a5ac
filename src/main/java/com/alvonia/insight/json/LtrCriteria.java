package com.alvonia.insight.json;

import com.alvonia.insight.utils.JsonUtils;

/**
 * Counters of one latency-test server, kept in the settings as its JSON.
 */
public class LtrCriteria {

	public String address;
	public int totalTests;
	public int successfulTests;

	@Override
	public String toString() {
		return JsonUtils.toJson(this);
	}
}

/*
 * The upload form of the fixed-duration TCP test. It reports TEST_TCPUPLOAD and isUpload true. Its
 * settings are fields inherited from TestTCPGenericFixedDuration, which toString lists.
 */
package com.alvonia.insight.speedtest.common.test;

public class TestTCPUpload extends TestTCPGenericFixedDuration {

	@Override
	public TestEnum getTestType() {
		return TestEnum.TEST_TCPUPLOAD;
	}

	@Override
	public boolean isUpload() {		
		return true;
	}

	@Override
	public String toString() {
		return "TestTCPUpload [measureLength=" + measureLength + ", server=" + server + ", uuid=" + uuid + ", sign="
				+ sign + ", testSockets=" + testSockets + ", reportingInterval=" + reportingInterval + "]";
	}
}

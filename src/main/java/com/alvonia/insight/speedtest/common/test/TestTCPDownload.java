/*
 * The download form of the fixed-duration TCP test. It reports TEST_TCPDOWNLOAD and isUpload
 * false. Its settings are fields inherited from TestTCPGenericFixedDuration, which toString lists.
 */
package com.alvonia.insight.speedtest.common.test;

public class TestTCPDownload extends TestTCPGenericFixedDuration {
	
	@Override
	public TestEnum getTestType() {
		return TestEnum.TEST_TCPDOWNLOAD;
	}

	@Override
	public boolean isUpload() {		
		return false;
	}

	@Override
	public String toString() {
		return "TestTCPDownload [measureLength=" + measureLength + ", server=" + server + ", uuid=" + uuid + ", sign="
				+ sign + ", testSockets=" + testSockets + ", reportingInterval=" + reportingInterval + "]";
	}

}

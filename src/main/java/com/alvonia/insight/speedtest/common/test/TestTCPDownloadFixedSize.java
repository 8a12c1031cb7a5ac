/*
 * The download form of the fixed-size TCP test. It reports TEST_TCPDOWNLOAD_SIZE and isUpload
 * false. Its settings, including payloadsize, are inherited from TestTCPGenericFixedSize and
 * listed by toString.
 */
package com.alvonia.insight.speedtest.common.test;

public class TestTCPDownloadFixedSize extends TestTCPGenericFixedSize {
	
	@Override
	public TestEnum getTestType() {
		return TestEnum.TEST_TCPDOWNLOAD_SIZE;
	}

	@Override
	public boolean isUpload() {		
		return false;
	}

	@Override
	public String toString() {
		return "TestTCPDownloadFixedSize [payloadsize=" + payloadsize + ", server=" + server + ", uuid=" + uuid
				+ ", sign=" + sign + ", testSockets=" + testSockets + ", reportingInterval=" + reportingInterval + "]";
	}

}

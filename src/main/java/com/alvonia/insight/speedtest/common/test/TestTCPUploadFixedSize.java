/*
 * The upload form of the fixed-size TCP test. It reports TEST_TCPUPLOAD_SIZE and isUpload true.
 * Its settings, including payloadsize, are inherited from TestTCPGenericFixedSize and listed by
 * toString.
 */
package com.alvonia.insight.speedtest.common.test;

public class TestTCPUploadFixedSize extends TestTCPGenericFixedSize {

	
	@Override
	public TestEnum getTestType() {
		return TestEnum.TEST_TCPUPLOAD_SIZE;
	}

	@Override
	public boolean isUpload() {		
		return true;
	}

	@Override
	public String toString() {
		return "TestTCPUploadFixedSize [payloadsize=" + payloadsize + ", server=" + server + ", uuid=" + uuid
				+ ", sign=" + sign + ", testSockets=" + testSockets + ", reportingInterval=" + reportingInterval + "]";
	}

}

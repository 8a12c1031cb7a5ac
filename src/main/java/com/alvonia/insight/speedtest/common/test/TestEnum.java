package com.alvonia.insight.speedtest.common.test;

import com.alvonia.insight.speedtest.common.test.udp.TestUDPFixedGeneric;

/**
 * The test types and the message class each is sent as; the FTP types have none and cannot be
 * sent.
 */
public enum TestEnum {
	TEST_TCPPING(TestTCPPing.class),
	TEST_TCPDOWNLOAD(TestTCPDownload.class),
	TEST_TCPDOWNLOAD_SIZE(TestTCPDownloadFixedSize.class),
	TEST_TCPUPLOAD(TestTCPUpload.class),
	TEST_TCPUPLOAD_SIZE(TestTCPUploadFixedSize.class),
	TEST_FTPDOWNFILESIZE(null),
	TEST_FTPDOWNPERIOD(null),
	TEST_FTPUPFILESIZE(null),
	TEST_FTPUPPERIOD(null),
	TEST_UDP_FIXEDRECEIVEDATA(TestUDPFixedGeneric.class),
	TEST_UDP_FIXEDSENDDATA(TestUDPFixedGeneric.class),
	TEST_UDP_FIXEDTIMEFRAME(TestUDPFixedGeneric.class);

	private final Class<? extends TestInterface> messageClass;

	TestEnum(Class<? extends TestInterface> messageClass) {
		this.messageClass = messageClass;
	}

	public Class<? extends TestInterface> getMessageClass() {
		return messageClass;
	}
}

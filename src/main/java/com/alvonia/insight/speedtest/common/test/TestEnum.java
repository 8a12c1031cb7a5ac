package com.alvonia.insight.speedtest.common.test;

/**
 * The test types and the message class each is sent as; types without one (FTP, and UDP until a
 * concrete UDP test exists) cannot be sent.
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
	TEST_UDP_FIXEDRECEIVEDATA(null),
	TEST_UDP_FIXEDSENDDATA(null),
	TEST_UDP_FIXEDTIMEFRAME(null);

	private final Class<? extends TestInterface> messageClass;

	TestEnum(Class<? extends TestInterface> messageClass) {
		this.messageClass = messageClass;
	}

	public Class<? extends TestInterface> getMessageClass() {
		return messageClass;
	}
}

/*
 * Message for the TEST_TCPPING test type, carrying the server that getTestServer returns, the ping
 * count and spacing, and the uuid and sign strings.
 */
package com.alvonia.insight.speedtest.common.test;

/**
 * pings TCP round trips, pingInterval ms apart.
 */
public class TestTCPPing implements TestInterface {

	public TestServer server;
	public String uuid;
	public String sign;
	public int pings;
	public int pingInterval;

	@Override
	public TestEnum getTestType() {
		return TestEnum.TEST_TCPPING;
	}

	@Override
	public TestServer getTestServer() {
		return server;
	}
}

package com.alvonia.insight.speedtest.common.test;

/**
 * A TCP transfer test over testSockets parallel sockets, reported every reportingInterval ms.
 * uuid and sign are given by the control server and register the test at the test server.
 */
public abstract class TestTCPGeneric implements TestInterface {

	public TestServer server;
	public String uuid;
	public String sign;
	public int testSockets = 1;
	public int reportingInterval = 1000;

	public abstract boolean isUpload();

	@Override
	public TestServer getTestServer() {
		return server;
	}
}

package com.alvonia.insight.speedtest.common.test.udp;

import com.alvonia.insight.speedtest.common.test.TestEnum;
import com.alvonia.insight.speedtest.common.test.TestInterface;
import com.alvonia.insight.speedtest.common.test.TestServer;

/**
 * A UDP test of one of the three UDP types: to the client (receive data), from the client (send
 * data) or both (time frame). pkgDown and pkgUp hold the packet settings of each direction, null
 * for a direction that is not tested. uuid and sign are given by the control server.
 */
public class TestUDPFixedGeneric implements TestInterface {

	public TestEnum testType;
	public TestServer server;
	public String uuid;
	public String sign;
	public UdpPackageSettings pkgDown;
	public UdpPackageSettings pkgUp;

	@Override
	public TestEnum getTestType() {
		return testType;
	}

	@Override
	public TestServer getTestServer() {
		return server;
	}
}

package com.alvonia.insight.speedtest.common.test.udp;

import com.alvonia.insight.speedtest.common.test.TestInterface;
import com.alvonia.insight.speedtest.common.test.TestServer;

/**
 * A UDP test; pkgDown and pkgUp hold the packet settings of each direction, null for a direction
 * that is not tested.
 */
public abstract class TestUDPFixedGeneric implements TestInterface {

	public TestServer server;
	public UdpPackageSettings pkgDown;
	public UdpPackageSettings pkgUp;

	@Override
	public TestServer getTestServer() {
		return server;
	}
}

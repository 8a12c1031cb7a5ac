package com.alvonia.insight.speedtest.common.test;

/**
 * A test server: its addresses and the TCP port that takes test connections.
 */
public class TestServer {

	public String[] ips;
	public int port;
}

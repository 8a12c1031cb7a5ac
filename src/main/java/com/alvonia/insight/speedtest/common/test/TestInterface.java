package com.alvonia.insight.speedtest.common.test;

/**
 * A test as it is sent between the engine and the test server.
 */
public interface TestInterface {

	TestEnum getTestType();

	TestServer getTestServer();
}

package com.alvonia.engine.test;

import com.alvonia.insight.speedtest.common.test.TestInterface;

/**
 * One test the control server gave the engine.
 */
public class TestConfig {

	private final TestInterface testInterface;

	public TestConfig(TestInterface testInterface) {
		this.testInterface = testInterface;
	}

	public TestInterface getTestInterface() {
		return testInterface;
	}
}

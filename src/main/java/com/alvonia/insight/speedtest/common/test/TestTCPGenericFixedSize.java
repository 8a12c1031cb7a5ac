package com.alvonia.insight.speedtest.common.test;

/**
 * A TCP transfer of payloadsize bytes.
 */
public abstract class TestTCPGenericFixedSize extends TestTCPGeneric {

	public long payloadsize;
}

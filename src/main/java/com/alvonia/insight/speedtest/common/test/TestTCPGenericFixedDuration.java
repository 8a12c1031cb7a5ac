package com.alvonia.insight.speedtest.common.test;

/**
 * A TCP transfer that lasts measureLength ms.
 */
public abstract class TestTCPGenericFixedDuration extends TestTCPGeneric {

	public int measureLength;
}

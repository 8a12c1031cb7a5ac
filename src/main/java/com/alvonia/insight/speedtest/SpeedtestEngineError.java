/*
 * The outcomes a test engine reports, with OK meaning no error.
 */
package com.alvonia.insight.speedtest;

public enum SpeedtestEngineError {
	OK, CONNECTION_FAILED, PROTOCOL_ERROR, REGISTRATION_FAILED, UNSUPPORTED_TEST
}

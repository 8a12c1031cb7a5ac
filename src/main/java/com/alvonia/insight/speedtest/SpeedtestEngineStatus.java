/*
 * The states a test engine reports through ISpeedtestListener.onTestStatusChanged.
 */
package com.alvonia.insight.speedtest;

public enum SpeedtestEngineStatus {
	INIT, CONNECT_CONTROL, REQUEST, CONNECT, REGISTER, RUN, PING, END, ERROR, ABORTED
}

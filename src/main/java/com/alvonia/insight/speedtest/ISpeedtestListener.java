package com.alvonia.insight.speedtest;

/**
 * Receives the state and progress of a speed or latency test.
 */
public interface ISpeedtestListener {

	void onTestStatusChanged(SpeedtestEngineStatus status, SpeedtestEngineError error, long durationMs);

	void onPingProgress(float progress, int rttMs);

	void onTransferProgress(float progress, int throughputRate);
}

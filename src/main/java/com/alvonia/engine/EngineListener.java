package com.alvonia.engine;

import com.alvonia.engine.state.EngineDetailedState;
import com.alvonia.engine.state.EngineState;
import com.alvonia.engine.test.TestConfig;

public interface EngineListener {

	void engineReportMessage(EngineErrorCode errorCode, String message);

	void engineStateChanged(EngineState state);

	void engineReportDetailedState(EngineDetailedState state);

	void engineUpdateConfig(EngineConfig config);

	/**
	 * Called with the tests the control server gave; false skips them.
	 */
	boolean runForegroundTests(TestConfig[] testConfigs);
}

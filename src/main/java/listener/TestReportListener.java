/*
 * Callback through which a test reports an engine error with its message, or a change of its
 * state.
 */
package listener;

import com.alvonia.engine.EngineErrorCode;
import com.alvonia.engine.state.TestState;
import com.alvonia.insight.speedtest.common.test.TestInterface;

public interface TestReportListener {

	void testReportError(TestInterface test, EngineErrorCode errorCode, String message);

	void testReportState(TestInterface test, TestState state);
}

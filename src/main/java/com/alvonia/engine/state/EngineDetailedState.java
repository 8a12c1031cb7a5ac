/*
 * An enum of two detailed engine states; it carries no logic.
 */
package com.alvonia.engine.state;

public enum EngineDetailedState {
	CONTROL_CONNECTING, CONTROL_REQUEST
}

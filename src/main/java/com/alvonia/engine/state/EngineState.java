/*
 * An enum of four overall engine states, with no behavior attached.
 */
package com.alvonia.engine.state;

public enum EngineState {
	RUNNING, END, ERROR, ABORTED
}

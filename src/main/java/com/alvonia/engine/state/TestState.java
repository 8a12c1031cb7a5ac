/*
 * An enum of five test phases, declared from CONNECT to FINISHED.
 */
package com.alvonia.engine.state;

public enum TestState {
	CONNECT, REGISTER, SETUP_SOCKETS, RUNNING, FINISHED
}

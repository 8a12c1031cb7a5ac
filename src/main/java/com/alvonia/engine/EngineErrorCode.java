/*
 * Outcome codes the engine hands to its listeners with error reports.
 */
package com.alvonia.engine;

public enum EngineErrorCode {
	OK, CONNECTION_FAILED, PROTOCOL_ERROR, REGISTRATION_FAILED, UNSUPPORTED_TEST
}

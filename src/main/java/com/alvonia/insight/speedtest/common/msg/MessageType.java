/*
 * Message types a response can report; binary is the only one.
 */
package com.alvonia.insight.speedtest.common.msg;

public enum MessageType {
	MESSAGETYPE_BINARY
}

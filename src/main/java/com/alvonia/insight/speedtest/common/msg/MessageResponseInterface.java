/*
 * A response message that reports which MessageType it is.
 */
package com.alvonia.insight.speedtest.common.msg;

public interface MessageResponseInterface {

	MessageType getMessageType();
}

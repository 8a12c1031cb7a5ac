/*
 * A binary-type reply that carries only a public success flag. getMessageType tags it as
 * MESSAGETYPE_BINARY, and toString shows the flag for logging.
 */
package com.alvonia.insight.speedtest.common.msg.responses;

import com.alvonia.insight.speedtest.common.msg.MessageResponseInterface;
import com.alvonia.insight.speedtest.common.msg.MessageType;

public class ResponseBinary implements MessageResponseInterface {

	
	public boolean successfull;

	@Override
	public MessageType getMessageType() {
		return MessageType.MESSAGETYPE_BINARY;
	}

	@Override
	public String toString() {
		return "ResponseBinary [successfull=" + successfull + "]";
	}

}

/*
 * Maps each progress message type a test server sends to the class that holds it, so the class can
 * be found from the type. Each of the two classes returns its own constant from getProgressType.
 */
package com.alvonia.insight.speedtest.common.progress;

import com.alvonia.insight.speedtest.common.progress.tcp.ProgressTCPRemoteStats;
import com.alvonia.insight.speedtest.common.progress.udp.ProgressUDPStatusSlot;

/**
 * The progress messages a test server sends and the class of each.
 */
public enum ProgressEnum {
	PROGRESS_TCP_REMOTESTATS(ProgressTCPRemoteStats.class),
	PROGRESS_UDP_STATUSSLOT(ProgressUDPStatusSlot.class);

	private final Class<? extends ProgressInterface> messageClass;

	ProgressEnum(Class<? extends ProgressInterface> messageClass) {
		this.messageClass = messageClass;
	}

	public Class<? extends ProgressInterface> getMessageClass() {
		return messageClass;
	}
}

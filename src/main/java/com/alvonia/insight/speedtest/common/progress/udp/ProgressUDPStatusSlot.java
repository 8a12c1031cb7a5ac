package com.alvonia.insight.speedtest.common.progress.udp;

import com.alvonia.insight.speedtest.common.progress.ProgressEnum;
import com.alvonia.insight.speedtest.common.progress.ProgressInterface;

/**
 * Packets received in one UDP slot: arrival times of the first and last (ms), count and jitter
 * sum over jitterPkgCnt packets.
 */
public class ProgressUDPStatusSlot implements ProgressInterface {

	public long firstPkgTime;
	public long lastPkgTime;
	public int pkgsReceived;
	public long jitterSum;
	public int jitterPkgCnt;

	@Override
	public ProgressEnum getProgressType() {
		return ProgressEnum.PROGRESS_UDP_STATUSSLOT;
	}
}

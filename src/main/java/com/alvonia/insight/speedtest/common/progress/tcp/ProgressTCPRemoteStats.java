package com.alvonia.insight.speedtest.common.progress.tcp;

import com.alvonia.insight.speedtest.common.progress.ProgressEnum;
import com.alvonia.insight.speedtest.common.progress.ProgressInterface;

/**
 * What the test server received in an upload: the times of its first and last byte (ms) and the
 * bytes per reporting interval from the first byte on.
 */
public class ProgressTCPRemoteStats implements ProgressInterface {

	public long startTime;
	public long endTime;
	public long[] stats;

	@Override
	public ProgressEnum getProgressType() {
		return ProgressEnum.PROGRESS_TCP_REMOTESTATS;
	}
}

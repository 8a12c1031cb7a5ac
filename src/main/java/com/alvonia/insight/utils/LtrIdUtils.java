package com.alvonia.insight.utils;

import com.alvonia.insight.data.TimeInfo;

public class LtrIdUtils {

	/**
	 * An id unique per installation and start time: the GUID and the start's reference time.
	 */
	public static String createLtrId(TimeInfo startTime, String guid) {
		return guid + "-" + startTime.TimestampMillis;
	}
}

/*
 * A progress message that reports its ProgressEnum type, the key to ProgressEnum's class mapping.
 */
package com.alvonia.insight.speedtest.common.progress;

public interface ProgressInterface {

	ProgressEnum getProgressType();
}

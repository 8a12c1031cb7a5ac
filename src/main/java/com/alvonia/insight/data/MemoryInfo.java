package com.alvonia.insight.data;

/**
 * Device memory in bytes.
 */
public class MemoryInfo {

	public long TotalMemory;
	public long FreeMemory;
	public boolean LowMemory;
}

package com.alvonia.insight.enums;

public enum TimeSources {
	Device, NTP, GPS
}

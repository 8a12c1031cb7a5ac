package com.alvonia.insight.enums;

public enum Os {
	Android
}

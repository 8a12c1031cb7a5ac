package com.alvonia.insight.enums;

public enum ThreeState {
	Unknown
}

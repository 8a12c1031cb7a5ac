package com.alvonia.insight.enums;

public enum SimStates {
	Unknown
}

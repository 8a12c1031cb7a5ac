package com.alvonia.insight.enums;

public enum ConnectionTypes {
	Unknown, Mobile, WiFi, None
}

package com.alvonia.insight.enums;

public enum LocationProviders {
	Unknown, Gps, Network
}

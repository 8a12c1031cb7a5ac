package com.alvonia.insight.enums;

public enum TriggerEvents {
	LocationUpdateGps, LocationUpdateNetwork, OutOfService
}

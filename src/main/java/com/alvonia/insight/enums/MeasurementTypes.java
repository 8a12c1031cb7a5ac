package com.alvonia.insight.enums;

public enum MeasurementTypes {
	IPING
}

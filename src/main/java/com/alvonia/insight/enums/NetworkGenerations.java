package com.alvonia.insight.enums;

public enum NetworkGenerations {
	Unknown, Gen2, Gen3, Gen4
}

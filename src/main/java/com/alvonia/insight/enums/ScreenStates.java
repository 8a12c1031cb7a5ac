package com.alvonia.insight.enums;

public enum ScreenStates {
	Unknown, On, Off
}

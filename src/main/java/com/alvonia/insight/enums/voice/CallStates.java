package com.alvonia.insight.enums.voice;

public enum CallStates {
	Unknown, Idle, Offhook, Ringing
}

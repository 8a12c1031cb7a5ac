package com.alvonia.insight.enums;

public enum SpeedtestEndStates {
	Unknown, Finish, ConnectingToControlServer, ConnectedToControlServer, ConnectingToTestServer, ConnectedToTestServer, TestStart, TestEnd
}

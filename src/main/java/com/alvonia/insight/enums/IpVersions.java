package com.alvonia.insight.enums;

public enum IpVersions {
	Unknown, IPv4, IPv6
}

package com.alvonia.insight.enums;

public enum LtrCriteriaTypes {
	CTItem, NoChange, Random, FullSuccessful, TotalTests
}

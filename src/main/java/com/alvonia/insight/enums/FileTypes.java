package com.alvonia.insight.enums;

public enum FileTypes {
	BWR, LTR, UTR, NIR, NF, NFST
}

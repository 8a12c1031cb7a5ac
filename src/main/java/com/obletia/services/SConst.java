package com.obletia.services;

/**
 * Constants of the local parameter store: DS is the value of an empty (cleared or never set)
 * parameter, DP the PUB_ID used when none is stored, LOCAL_STORAGE the preference file's name.
 */
public enum SConst {
	DS(""),
	DP("default"),
	LOCAL_STORAGE("obletia_local_storage");

	private final String value;

	SConst(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}

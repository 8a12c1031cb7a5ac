package com.obletia.connection.cconst;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Names of the parameters kept in the local store. getPreferences() gives every stored parameter,
 * getAds() the ones used for ads.
 */
public enum CParams {
	PUB_ID,
	AD_ID;

	public static List<CParams> getPreferences() {
		return Arrays.asList(values());
	}

	public static List<CParams> getAds() {
		return Collections.singletonList(AD_ID);
	}
}

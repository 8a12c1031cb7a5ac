package com.alvonia.insight.data;

/**
 * The data SIM; SubscriptionId is -1 when there is none.
 */
public class SimInfo {

	public int SubscriptionId = -1;
}

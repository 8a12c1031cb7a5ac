/*
 * Pairs four priority levels with fixed int codes, which getPriorityValue returns.
 */
package com.pritavex.sdk.framework;

enum Priority {
	PRIORITY_BALANCED_POWER_ACCURACY(102),
	PRIORITY_HIGH_ACCURACY(100),
	PRIORITY_LOW_POWER(104),
	PRIORITY_NO_POWER(105);
	
	private final int priorityValue;
	
	private Priority(int val) {
		priorityValue = val;
	}
	
	protected final int getPriorityValue() {
		return priorityValue;
	}
	
}

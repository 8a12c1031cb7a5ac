/*
 * Lists four location priorities with codes 0 to 3 and maps each to the Priority value
 * GoogleLocationService puts into its LocationRequest. fromValue turns a stored code back into a
 * constant and falls back to balanced power accuracy for unknown codes.
 */
package com.pritavex.sdk.framework;

/**
 * Describes the priority settings for location reports.
 */
enum LocationPriority {

    PRIORITY_NO_POWER(0),
    PRIORITY_BALANCED_POWER_ACCURACY(1),
    PRIORITY_HIGH_ACCURACY(2),
    PRIORITY_LOW_POWER(3);

    private static final String TAG = LocationPriority.class.getSimpleName();

    /**
     * Set once by the constructor and used by fromValue for matching.
     */
    int value = -1;

    LocationPriority(final int val) {
        this.value = val;
    }

    protected final int getValue() {
        return this.value;
    }

    protected static Priority toLocationPriority(final LocationPriority locationPriority) {
        // Maps by constant name, not by code; a null argument throws NullPointerException when the
        // switch runs.
        switch (locationPriority) {
            case PRIORITY_BALANCED_POWER_ACCURACY:
                return Priority.PRIORITY_BALANCED_POWER_ACCURACY;
            case PRIORITY_HIGH_ACCURACY:
                return Priority.PRIORITY_HIGH_ACCURACY;
            case PRIORITY_LOW_POWER:
                return Priority.PRIORITY_LOW_POWER;
            case PRIORITY_NO_POWER:
                return Priority.PRIORITY_NO_POWER;
            default:
                return Priority.PRIORITY_BALANCED_POWER_ACCURACY;
        }
    }

    /**
     * Linear search by code: fromValue(2) returns PRIORITY_HIGH_ACCURACY, while fromValue(7) logs
     * a message and returns PRIORITY_BALANCED_POWER_ACCURACY.
     */
    protected static LocationPriority fromValue(final int value) {
        final LocationPriority[] array = LocationPriority.values();
        for (LocationPriority ltype : array) {
            if (ltype.value == value) {
                return ltype;
            }
        }

        SdkLogController.logMessage(TAG, "Wrong value for location type: " + String.valueOf(value),
                "Value passed in method is out of range <0,3>");
        return LocationPriority.PRIORITY_BALANCED_POWER_ACCURACY;
    }
}

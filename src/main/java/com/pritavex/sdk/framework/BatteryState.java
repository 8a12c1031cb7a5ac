package com.pritavex.sdk.framework;

/**
 * Battery state for device
 */
enum BatteryState {

    /**
     * Battery Level Unknown
     */
    TUDeviceBatteryStateUnknown(1),

    /**
     * Charging battery state
     */
    TUDeviceBatteryStateCharging(4),
    /**
     * Discharging battery state
     */
    TUDeviceBatteryStateDischarging(2),
    /**
     * Not charging battery state
     */
    TUDeviceBatteryStateNotCharging(3),
    /**
     * Full battery state
     */
    TUDeviceBatteryStateFull(5);

    /**
     * These numbers are what getBatteryBundle reports as the battery state. Changing a number
     * changes the reported value.
     */
    private int value;

    /**
     * Constructor for battery states
     */
    private BatteryState(int val) {
        this.value = val;
    }

    /**
     * Getter for value
     * 
     * @return value
     */
    protected final int getValue() {
        return value;
    }
}

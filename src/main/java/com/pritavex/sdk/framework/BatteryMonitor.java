/*
 * Keeps one battery broadcast receiver, controlled by the register and unregister calls, and
 * reports the last charge fraction and charging status it saw. The receiver turns level and scale
 * into a fraction and rebroadcasts it locally only when it changes. getBatteryBundle reads the
 * receiver's fields and maps the platform status to BatteryState values. If no receiver exists
 * yet, it creates an empty one, so callers get default values. The static receiver reference and
 * the registered flag are shared by all three methods.
 */
package com.pritavex.sdk.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;

class BatteryMonitor {

    private static final String logTag = "TUDeviceBatteryReceiver";

    /**
     * Null until first use and again after unregistering, which discards the level and status held
     * by the old instance.
     */
    private static BatteryReceiver batteryReceiver = null;
    /**
     * Set only after registerReceiver returns, so a failed registration leaves it false and a
     * later call tries again; repeated calls register only once.
     */
    private static boolean receiverRegistered = false;

    /**
     * Battery level key
     */
    public static final String batteryLevelKey = "BATTERY_LEVEL";

    /**
     * Battery state key
     */
    public static final String batteryStateKey = "BATTERY_STATE";

    /**
     * Register the battery receiver if it is not registered yet
     * 
     * @param context
     *            context
     */
    protected static void registerBatteryReceiver(Context context) {
        try {
            if (!receiverRegistered) {
                if (batteryReceiver == null)
                    batteryReceiver = new BatteryReceiver();
                // Passing the executor's handler makes onReceive run on that handler's thread, not
                // the main thread; the battery broadcast is sticky, so the current state arrives
                // soon after registering.
                context.registerReceiver(batteryReceiver, new IntentFilter(
                        Intent.ACTION_BATTERY_CHANGED), null, TaskExecutor.getHandler());
                receiverRegistered = true;
            }
        } catch (Exception ex) {
            LoggerRegistry.logToSink(LogLevel.WARNING.maxCode, logTag,
                    "Error during registering battery receiver.", ex);
        }
    }

    /**
     * Unregister the receiver
     */
    protected static void unregisterBatteryReceiver(Context context) {
        try {
            if (receiverRegistered) {
                context.unregisterReceiver(batteryReceiver);
                // The next register or getBatteryBundle call builds a fresh receiver whose level
                // and status start at the default error code.
                batteryReceiver = null;
                receiverRegistered = false;
            }
        } catch (Exception ex) {
            LoggerRegistry.logToSink(LogLevel.WARNING.minCode, logTag,
                    "Error during removing battery receiver.", ex);
        }
    }

    private static class BatteryReceiver extends BroadcastReceiver {

        /**
         * Battery scale and raw battery level from the last broadcast
         */
        private static int batteryScale = TUException.getDefaultErrorCode();
        /**
         * These two are static and outlive receiver instances, while status and level below belong
         * to each instance.
         */
        private static int rawBatteryLevel = TUException.getDefaultErrorCode();

        private int batteryStatus = TUException.getDefaultErrorCode();
        private double batteryLevel = TUException.getDefaultErrorCode();

        @Override
        public void onReceive(Context ctx, Intent intent) {
            rawBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL,
                    TUException.getDefaultErrorCode());
            batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE,
                    TUException.getDefaultErrorCode());
            batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                    TUException.getDefaultErrorCode());

            // Float division: level 45 with scale 100 gives 0.45f, widened to a double; a zero
            // scale yields infinity or NaN rather than an exception.
            double currentBatteryLevel = (float) rawBatteryLevel / (float) batteryScale;

            // Only a changed fraction is rebroadcast; a status-only change just updates
            // batteryStatus.
            if (batteryLevel != currentBatteryLevel) {
                batteryLevel = currentBatteryLevel;
                // broadcast this level change
                Intent batIntent = new Intent();
                batIntent.setAction(IntentActions.getBatteryChange());
                batIntent.putExtra(IntentActions.getBatteryLevel(),
                        batteryLevel);
                LocalBroadcaster.getInstance(ctx).sendBroadcast(batIntent);
            }
        }

	}

	protected static Bundle getBatteryBundle() {
        Bundle bundle = new Bundle();

        if (batteryReceiver == null)
            batteryReceiver = new BatteryReceiver();

        int batteryStateVal;

        try {
            bundle.putDouble("BATTERY_LEVEL", batteryReceiver.batteryLevel);
            batteryStateVal = batteryReceiver.batteryStatus;
        } catch (Exception ex) {
            // default values.
            bundle.putDouble("BATTERY_LEVEL", TUException.getDefaultErrorCode());
            batteryStateVal = TUException.getDefaultErrorCode();
        }

        // An unset status is folded into the platform's unknown status, so both map to the same
        // BatteryState below.
        if (batteryStateVal == TUException.getDefaultErrorCode()) {
            batteryStateVal = BatteryManager.BATTERY_STATUS_UNKNOWN;
        }

        // For example, BATTERY_STATUS_CHARGING becomes 4 and unknown becomes 1; a status code not
        // listed here is stored unchanged.
        if (batteryStateVal == BatteryManager.BATTERY_STATUS_UNKNOWN) {
            batteryStateVal = BatteryState.TUDeviceBatteryStateUnknown.getValue();
        } else if (batteryStateVal == BatteryManager.BATTERY_STATUS_CHARGING) {
            batteryStateVal = BatteryState.TUDeviceBatteryStateCharging.getValue();
        } else if (batteryStateVal == BatteryManager.BATTERY_STATUS_DISCHARGING) {
            batteryStateVal = BatteryState.TUDeviceBatteryStateDischarging.getValue();
        } else if (batteryStateVal == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
            batteryStateVal = BatteryState.TUDeviceBatteryStateNotCharging.getValue();
        } else if (batteryStateVal == BatteryManager.BATTERY_STATUS_FULL) {
            batteryStateVal = BatteryState.TUDeviceBatteryStateFull.getValue();
        }

        bundle.putLong("BATTERY_STATE", batteryStateVal);
        return bundle;
	}
}

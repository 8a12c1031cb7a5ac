/*
 * Reads the battery level and charging flag from the sticky battery-changed broadcast, and leaves
 * the defaults when no broadcast is available.
 */
package com.alvonia.insight.controller;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.alvonia.insight.data.BatteryInfo;

/**
 * Reads the battery state from the sticky battery broadcast.
 */
public class BatteryController {

	private final Context context;

	public BatteryController(Context context) {
		this.context = context;
	}

	public BatteryInfo getBatteryInfo() {
		BatteryInfo info = new BatteryInfo();
		// A null receiver registers nothing; the call just returns the last sticky battery intent,
		// or null.
		Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery != null) {
			int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			// Missing extras read -1, and scale must be positive; level 45 of scale 50 gives 90.0,
			// or else BatteryLevel keeps -1.
			if (level >= 0 && scale > 0) {
				info.BatteryLevel = level * 100f / scale;
			}
			int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			info.IsCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
		}
		return info;
	}
}

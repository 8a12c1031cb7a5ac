/*
 * Static readers of device-wide state, each returning a new data object that keeps its field
 * defaults when the needed system service or API level is unavailable. RadioController uses
 * getSimInfoForDataSim to pick the subscription it queries.
 */
package com.alvonia.insight.controller;

import android.app.ActivityManager;
import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.SubscriptionManager;

import com.alvonia.insight.data.DeviceInfo;
import com.alvonia.insight.data.MemoryInfo;
import com.alvonia.insight.data.SimInfo;
import com.alvonia.insight.data.TrafficInfo;
import com.alvonia.insight.enums.ScreenStates;

/**
 * Reads device-wide state: memory, byte counters, model, screen and the data SIM.
 */
public class DeviceController {

	public static MemoryInfo getMemoryInfo(Context context) {
		MemoryInfo info = new MemoryInfo();
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Without an ActivityManager the memory fields stay 0 and LowMemory stays false.
		if (manager != null) {
			ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
			manager.getMemoryInfo(memory);
			info.TotalMemory = memory.totalMem;
			info.FreeMemory = memory.availMem;
			info.LowMemory = memory.lowMemory;
		}
		return info;
	}

	public static TrafficInfo getTrafficInfo() {
		TrafficInfo info = new TrafficInfo();
		// TrafficStats counts bytes since boot and returns UNSUPPORTED (-1) where a counter is not
		// available.
		info.TotalRxBytes = TrafficStats.getTotalRxBytes();
		info.TotalTxBytes = TrafficStats.getTotalTxBytes();
		info.MobileRxBytes = TrafficStats.getMobileRxBytes();
		info.MobileTxBytes = TrafficStats.getMobileTxBytes();
		return info;
	}

	public static DeviceInfo getDeviceInfo(Context context) {
		DeviceInfo info = new DeviceInfo();
		info.DeviceManufacturer = Build.MANUFACTURER;
		info.DeviceName = Build.MODEL;
		info.OSVersion = Build.VERSION.RELEASE;
		info.SdkVersion = Build.VERSION.SDK_INT;
		return info;
	}

	public static ScreenStates getScreenState(Context context) {
		PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// Unknown only when no PowerManager is returned; an interactive device counts as On.
		if (power == null) {
			return ScreenStates.Unknown;
		}
		return power.isInteractive() ? ScreenStates.On : ScreenStates.Off;
	}

	public static SimInfo getSimInfoForDataSim(Context context) {
		SimInfo info = new SimInfo();
		// getDefaultDataSubscriptionId needs API 24; below it, and when no data SIM is set,
		// SubscriptionId holds -1.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			info.SubscriptionId = SubscriptionManager.getDefaultDataSubscriptionId();
		}
		return info;
	}
}

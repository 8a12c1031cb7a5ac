/*
 * Keeps the collector's location provider mode and a per-installation id in a private preferences
 * file. The mode falls back to GpsAndNetwork while unset. The id is made on the first request and
 * stored, so later calls return the same value.
 */
package com.alvonia.insight;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvonia.insight.controller.LocationController;

import java.util.UUID;

/**
 * Stored settings of the coverage collector: which location fixes it records, and the id of this
 * installation's records.
 */
public class CollectorSettings {

	private static final String PREFS = "insight_collector_settings";
	private static final String PROVIDER_MODE = "provider_mode";
	private static final String INSTANCE_ID = "instance_id";

	private final SharedPreferences prefs;

	public CollectorSettings(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public LocationController.ProviderMode getProviderMode() {
		// valueOf throws IllegalArgumentException if the stored text is not exactly a constant
		// name.
		return LocationController.ProviderMode.valueOf(prefs.getString(PROVIDER_MODE, LocationController.ProviderMode.GpsAndNetwork.name()));
	}

	/**
	 * Synchronized so two concurrent first calls cannot create and store different ids.
	 */
	public synchronized String getInstanceId() {
		String id = prefs.getString(INSTANCE_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(INSTANCE_ID, id).commit();
		}
		return id;
	}
}

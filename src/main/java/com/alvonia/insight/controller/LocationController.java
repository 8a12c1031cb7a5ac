/*
 * Registers one system listener with the location providers a mode selects, and turns each fix
 * into a LocationInfo that it stores and forwards to an optional listener. startListening always
 * removes the previous registration first, so switching modes does not stack registrations. A GPS
 * fix also updates the time server, when InsightCore has created one. Readers get a copy of the
 * last fix, or an empty one before any fix.
 */
package com.alvonia.insight.controller;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.alvonia.insight.InsightCore;
import com.alvonia.insight.data.LocationInfo;
import com.alvonia.insight.enums.LocationProviders;

/**
 * Listens to location fixes of the providers a mode names and keeps the last one. A GPS fix also
 * sets the reference time.
 */
public class LocationController {

	public enum ProviderMode {
		Gps, Network, GpsAndNetwork, Passive,
		/** on-board train WiFi; the train's own location service can't be reached here, so GPS and network fixes are used */
		RailNet
	}

	public interface LocationInfoListener {
		void onLocationUpdate(LocationInfo location);
	}

	private final LocationManager locationManager;
	private LocationInfoListener listener;
	private LocationInfo lastLocation = new LocationInfo();

	private final LocationListener systemListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			onFix(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationController(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setOnLocationUpdate(LocationInfoListener listener) {
		this.listener = listener;
	}

	public void startListening(ProviderMode mode) {
		stopListening();
		for (String provider : providers(mode)) {
			// Each provider is tried on its own, so a failure for one does not stop the others.
			try {
				// A minTime and minDistance of 0 ask for every fix; the main looper delivers
				// callbacks, and so onFix and the listener, on the main thread.
				locationManager.requestLocationUpdates(provider, 0, 0, systemListener, Looper.getMainLooper());
			} catch (SecurityException | IllegalArgumentException e) {
				// no location permission, or the device lacks this provider
			}
		}
	}

	public void stopListening() {
		locationManager.removeUpdates(systemListener);
	}

	public LocationInfo getLastLocationInfo() {
		try {
			// A shallow clone suffices since every field is a primitive or enum, so callers cannot
			// change the stored fix.
			return (LocationInfo) lastLocation.clone();
		} catch (CloneNotSupportedException e) {
			return new LocationInfo();
		}
	}

	private void onFix(Location location) {
		LocationInfo info = new LocationInfo();
		// Fixes whose provider is neither GPS nor network keep provider Unknown.
		if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
			info.LocationProvider = LocationProviders.Gps;
			if (InsightCore.getTimeServer() != null) {
				InsightCore.getTimeServer().updateFromLocation(location);
			}
		} else if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {
			info.LocationProvider = LocationProviders.Network;
		}
		info.Latitude = location.getLatitude();
		info.Longitude = location.getLongitude();
		info.Altitude = location.getAltitude();
		info.Accuracy = location.getAccuracy();
		info.LocationTimestampMillis = location.getTime();
		lastLocation = info;
		if (listener != null) {
			listener.onLocationUpdate(info);
		}
	}

	private static String[] providers(ProviderMode mode) {
		switch (mode) {
			case Gps:
				return new String[]{LocationManager.GPS_PROVIDER};
			case Network:
				return new String[]{LocationManager.NETWORK_PROVIDER};
			case Passive:
				return new String[]{LocationManager.PASSIVE_PROVIDER};
			// GpsAndNetwork and RailNet both fall to this default and register both providers.
			default:
				return new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
		}
	}
}

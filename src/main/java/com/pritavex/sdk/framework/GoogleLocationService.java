/*
 * Wraps a Google Play Services GoogleApiClient and the fused location API, and keeps the latest
 * fix in static fields shared by all instances. start() stores the settings. When location
 * permission is held, it builds a client whose callbacks run on TaskExecutor's handler and then
 * connects, or requests updates if the client is already connected. onConnected sends a local
 * "connected" broadcast, handles the last known location and registers locationCallback.
 * handleLocation copies each fix into the static fields, stops the SDK if permission is gone, and
 * throttles location-change broadcasts to about one per update interval.
 */
package com.pritavex.sdk.framework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

class GoogleLocationService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String LOG_TAG = "TUGoogleLocationService";

    /**
     * Serializes creating the client and resetting the connected flag.
     */
    private static final Object connectLock = new Object();

    /**
     * Serializes handleLocation so all fields of one fix are written, and broadcast, together.
     */
    private static final Object updateLock = new Object();

    private Context context = null;

    /**
     * Static, so every instance shares one client; stop() sets it to null after disconnecting.
     */
    private static GoogleApiClient googleApiClient = null;

    private LocationRequest locationRequest = new LocationRequest();

    /**
     * Holds the default error code until the first fix and again after a connection failure;
     * isLocationFresh reads that code as "no fix".
     */
    private static double latitude = TUException.getDefaultErrorCode();

    private static double longitude = TUException.getDefaultErrorCode();

    private static double altitude = TUException.getDefaultErrorCode();

    private static double speed = TUException.getDefaultErrorCode();

    private static double bearing = TUException.getDefaultErrorCode();

    private static double accuracy = TUException.getDefaultErrorCode();

    private static double bearingAccuracy = TUException.getDefaultErrorCode();

    /**
     * Fallback answer for isConnecting when the client call throws.
     */
    private static boolean connecting = false;

    private static boolean active = false;

    /**
     * Fallback answer for isConnected when the client call throws.
     */
    private static boolean connected = false;

    private boolean continuousUpdates = false;

    /**
     * Minimum movement, in meters, between updates in the LocationRequest.
     */
    private long smallestDisplacement = 20;

    private long fastestInterval = 10000;

    /**
     * Time of the last accepted fix; isLocationFresh compares it with updateInterval.
     */
    private static long lastUpdateTime = 0L;

    /**
     * Starts at 0, so the first accepted fix is always broadcast.
     */
    private static long lastBroadcastTime = 0L;

    private static long lastAvailableTime = 0L;

    /**
     * Static, default 15 minutes (900000 ms); start() overwrites it for all instances.
     */
    private static long updateInterval = 15 * 60 * 1000;

    private Priority priority = Priority.PRIORITY_BALANCED_POWER_ACCURACY;

    /**
     * Latest availability reported by the fused provider through locationCallback.
     */
    private static boolean locationAvailable = false;

    /**
     * Switch to disable capturing locations after location permissions are revoked
     */
    protected static boolean locationPaused = false;

    private static void setConnecting(final boolean connected) {
        GoogleLocationService.connecting = connected;
    }

    protected static void setConnected(boolean connectedValue) {
        GoogleLocationService.connected = connectedValue;
    }

    protected static boolean isActive() {
        return active;
    }

    private static boolean isConnectedCached() {
        return connected;
    }

    /**
     * Returns false when there is no client. IncompatibleClassChangeError covers a Play Services
     * library that is binary-incompatible at run time.
     */
    protected static boolean isConnected() {
        boolean isGoogleConnected = false;
        if (googleApiClient == null) {
            // no instance of googleApiClient
        } else {
            try {
                isGoogleConnected = googleApiClient.isConnected();
            } catch (final IncompatibleClassChangeError | Exception e) {
                // Error calling method on google api - use last cached value
                isGoogleConnected = isConnectedCached();
            }
        }
        return isGoogleConnected;
    }

    protected static boolean isConnecting() {
        boolean isGoogleConnecting = false;
        if (googleApiClient == null) {
            // no instance of googleApiClient
        } else {
            try {
                isGoogleConnecting = googleApiClient.isConnecting();
            } catch (final IncompatibleClassChangeError | Exception e) {
                isGoogleConnecting = connecting;
            }
        }
        return isGoogleConnecting;
    }

    protected static double getLatitude() {
        return latitude;
    }

    protected static double getLongitude() {
        return longitude;
    }

    protected static double getAltitude() {
        return altitude;
    }

    private static double getSpeed() {
        return speed;
    }

    private static double getBearing() {
        return bearing;
    }

    protected static double getAccuracy() {
        return accuracy;
    }

    protected static double getBearingAccuracy() {
        return bearingAccuracy;
    }


    /**
     * Speed 3.5 and bearing 90.0 give "[3.5,90.0]"; missing values show the alt error code.
     */
    protected static String formatSpeedAndBearing() {
        return ("[" + getSpeed() + "," + getBearing() + "]");
    }

    protected static boolean isValidLocation(final Location l) {
        return isValidCoordinates(l.getLatitude(), l.getLongitude());
    }

    /**
     * Bounds are inclusive: (90, -180) is valid and (90.1, 0) is not; NaN fails every comparison
     * and returns false.
     */
    protected static boolean isValidCoordinates(final double lat, final double lon) {
        if (lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180) {
            return true;
        }
        return false;
    }

    /**
     * Inclusive box test; a point on any edge counts as inside.
     */
    protected static boolean isInBounds(final Location l, final double minLatitude,
                                        final double minLongitude, final double maxLatitude, final double maxLongitude) {
        if (minLatitude <= l.getLatitude() && l.getLatitude() <= maxLatitude
                && minLongitude <= l.getLongitude() && l.getLongitude() <= maxLongitude) {
            return true;
        }
        return false;
    }

    protected void start(final Context passedContext, final boolean continuousUpdates, final long smallestDisplacement,
                         final long updateInterval, final long fastestInterval, final Priority priority, final boolean activeVal) {

        // Set before the try block, so the flag keeps this value even if the rest of start fails.
        this.active = activeVal;
        setConnecting(true);
        locationPaused = false;

        try {
            context = passedContext;
            // Tears down an existing client before building a new one; stop() disconnects only
            // when that client is connected or connecting.
            if (googleApiClient != null) {
                stop();
            }

            // Assign parameters to variables
            this.continuousUpdates = continuousUpdates;
            this.fastestInterval = fastestInterval;
            this.updateInterval = updateInterval;
            this.smallestDisplacement = smallestDisplacement;
            this.priority = priority;

            // Without permission no client is built and the stored location is left unchanged.
            if (!UtilityFunctions.hasLocationPermission(context)) {
                LoggerRegistry.logToSink(LogLevel.INFO.minCode, LOG_TAG, "No Location permissions enabled.", null);
            } else {
                createClient();
                // A freshly built client is normally not connected, so connect() is the usual path
                // and updates are then requested from onConnected.
                if (!isConnected() && googleApiClient != null) {
                    googleApiClient.connect();
                } else if (this.continuousUpdates && googleApiClient != null) {
                    requestLocationUpdates();
                }
            }
        } catch (Exception ex) {
            LoggerRegistry.logToSink(LogLevel.ERROR.minCode, LOG_TAG, "Failed connect to Google Play Services", ex);
        }
    }

    private void createClient() {
        // Create a new instance of googleApiClient
        synchronized (connectLock) {
            try {
                setConnected(false);

                // setHandler makes the connection callbacks run on TaskExecutor's handler.
                googleApiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this).addApi(LocationServices.API)
                        .setHandler(TaskExecutor.getHandler()).build();

                // Built after start() has assigned the fields, so the request uses the new
                // interval, displacement and priority.
                buildLocationRequest();
            } catch (Exception ex) {
                LoggerRegistry.logToSink(LogLevel.WARNING.maxCode, LOG_TAG, "Failed to retrieve Google Play Service client", ex);
            }
        }
    }

    @Override
    public void onConnectionFailed(final ConnectionResult connectionResult) {
        // This is called when Google cannot connect to the service.

        LoggerRegistry.logToSink(LogLevel.INFO.maxCode, LOG_TAG,
                "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode(), null);

        setConnecting(false);

        // Resets every value to the default code so isLocationFresh reports false until a new fix
        // arrives.
        latitude = TUException.getDefaultErrorCode();
        longitude = TUException.getDefaultErrorCode();
        altitude = TUException.getDefaultErrorCode();
        accuracy = TUException.getDefaultErrorCode();
        speed = TUException.getDefaultErrorCode();
        bearing = TUException.getDefaultErrorCode();
        bearingAccuracy = TUException.getDefaultErrorCode();

        // A resolution can be started only from an Activity context; request code 9000 comes back
        // to that Activity's result handler.
        if (connectionResult.hasResolution()) {
            try {
                if (context instanceof Activity) {
                    LoggerRegistry.logToSink(LogLevel.INFO.maxCode, LOG_TAG, "Failed but starting resolution", null);
                    // Start an Activity that tries to resolve the error
                    connectionResult.startResolutionForResult((Activity) context, 9000);
                } else {
                    LoggerRegistry.logToSink(LogLevel.INFO.maxCode, LOG_TAG, "Failed and not starting resolution", null);
                }
            } catch (final Exception ex) {
                LoggerRegistry.logToSink(LogLevel.INFO.maxCode, LOG_TAG, "Failed and error trying to find resolution:", ex);
            }
        } else {
            LoggerRegistry.logToSink(LogLevel.INFO.maxCode, LOG_TAG, "Failed and no resolution.", null);
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onConnected(final Bundle connectionHint) {

        try {
            // The client may already be null if stop() ran before this callback.
            if (googleApiClient != null) {
                setConnecting(false);
                setConnected(true);

                // Announce that the location service is connected
                final Intent i = new Intent();
                i.setAction(IntentActions.getLocationServiceConnected());
                LocalBroadcaster.getInstance(context).sendBroadcast(i);

                // Call this to get a last location without having to wait for processing
                handleLocation(LocationServices.FusedLocationApi.getLastLocation(googleApiClient));

                // Request location updates
                if (continuousUpdates) {
                    requestLocationUpdates();
                }
            }
        } catch (Exception e) {
            LoggerRegistry.logToSink(LogLevel.WARNING.maxCode, LOG_TAG, "Error in GooglePlay onConnected: " + e.getMessage(), e);
        }
    }

    @Override
    public void onConnectionSuspended(final int cause) {
        // Marks the client disconnected and asks the same client to reconnect right away.
        setConnected(false);

        if (googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    private void buildLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(updateInterval);
        locationRequest.setFastestInterval(fastestInterval);
        locationRequest.setSmallestDisplacement(smallestDisplacement);
        locationRequest.setPriority(priority.getPriorityValue());
    }

    @SuppressLint("MissingPermission")
    private void requestLocationUpdates() {
        try {
            if (!isConnected()) {
                if (!isConnecting()) {
                    // If we aren't connecting - try to reconnect
                    start(context, continuousUpdates, (int) smallestDisplacement, (int) updateInterval, fastestInterval, priority, active);
                } else {
                    // We are trying to connect, wait for google client to finish
                }
            } else {
                // Request location updates
                if (continuousUpdates) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationCallback, null);
                }
            }
        } catch (Exception ex) {
            LoggerRegistry.logToSink(LogLevel.WARNING.maxCode, LOG_TAG, "Error start location updates: " + ex.getMessage(), ex);
        }
    }

    protected void stop() {
        try {
            // Cleared first so a pending onConnected does not register updates again.
            continuousUpdates = false;

            if (isConnected() || isConnecting()) {
                if (isConnected()) {
                    // Updates can be removed only while connected; the stored location values are
                    // kept after stopping.
                    LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationCallback);
                }
                googleApiClient.disconnect();

                setConnected(false);
                googleApiClient = null;
            }
        } catch (Exception ex) {
            LoggerRegistry.logToSink(LogLevel.WARNING.maxCode, LOG_TAG, "Error remove location updates: " + ex.getMessage(), ex);
        }
    }

    private void handleLocation(final Location newLocation) {
        synchronized (updateLock) {
            // Fixes are ignored while paused or when null, for example a null last location on
            // connect.
            if (!locationPaused && newLocation != null) {
                try {
                    final long currentTime = System.currentTimeMillis();

                    // Update variables
                    if (newLocation.getLatitude() >= -90 && newLocation.getLatitude() <= 90) {
                        latitude = newLocation.getLatitude();
                    } else {
                        latitude = TUException.getAltErrorCode();
                    }

                    if (newLocation.getLongitude() >= -180 && newLocation.getLongitude() <= 180) {
                        longitude = newLocation.getLongitude();
                    } else {
                        longitude = TUException.getAltErrorCode();
                    }

                    if (newLocation.hasAltitude()) {
                        // Altitude and accuracy are cut to whole numbers by the int cast; 12.7 m
                        // becomes 12.0.
                        altitude = (int) newLocation.getAltitude();
                    } else {
                        altitude = TUException.getAltErrorCode();
                    }

                    if (newLocation.hasSpeed()) {
                        speed = newLocation.getSpeed();
                    } else {
                        speed = TUException.getAltErrorCode();
                    }

                    if (newLocation.hasBearing()) {
                        bearing = newLocation.getBearing();
                    } else {
                        bearing = TUException.getAltErrorCode();
                    }

                    if (newLocation.hasAccuracy()) {
                        accuracy = (int) newLocation.getAccuracy();
                    } else {
                        accuracy = TUException.getAltErrorCode();
                    }

                    // Bearing accuracy exists only from API 26 (O); earlier versions store the alt
                    // error code.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && newLocation.hasBearingAccuracy()) {
                        bearingAccuracy = newLocation.getBearingAccuracyDegrees();
                    } else {
                        bearingAccuracy = TUException.getAltErrorCode();
                    }

                    // Permission is checked after the fields are updated. Losing it pauses capture
                    // until the next start() and stops the SDK.
                    if (!UtilityFunctions.isLocationPermissionGranted(context)) {
                        locationPaused = true;
                        AutomatedCollectionManager.stopSdk(false, true);
                    } else {

                        // Check if update interval has passed
                        if (currentTime - lastBroadcastTime >= (updateInterval - 1000)) {
                            broadcastLocation(context);
                            lastBroadcastTime = currentTime;
                        }

                        // Save time
                        lastUpdateTime = currentTime;
                    }
                } catch (final Exception e) {
                    LoggerRegistry.logToSink(LogLevel.WARNING.maxCode, LOG_TAG, "Error during updating location: " + e.getMessage(), e);
                }
            }
        }
    }

    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            handleLocation(locationResult.getLastLocation());
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            // An available signal stamps lastAvailableTime; an unavailable one leaves the earlier
            // stamp in place.
            locationAvailable = locationAvailability.isLocationAvailable();
            LoggerRegistry.logToSink(LogLevel.DEBUG.minCode, LOG_TAG, "Location up to date = " +
                    locationAvailable, null);
            if (locationAvailable) {
                lastAvailableTime = System.currentTimeMillis();
            }
        }
    };


    private static void broadcastLocation(final Context pContext) {
        final Intent i = new Intent();
        i.setAction(IntentActions.getLocationChange());
        // Extra order is latitude, longitude, altitude, accuracy, bearing accuracy; speed and
        // bearing are not sent.
        double[] locArray = new double[]{getLatitude(), getLongitude(), getAltitude(), getAccuracy(), getBearingAccuracy()};
        i.putExtra(IntentActions.getLocationChangeExtra1(), locArray);
        LocalBroadcaster.getInstance(pContext).sendBroadcast(i);
    }

    protected long getSmallestDisplacement() {
        return smallestDisplacement;
    }

    protected long getFastestInterval() {
        return fastestInterval;
    }

    protected Priority getPriority() {
        return priority;
    }

    /**
     * Requires a connected client and non-default coordinates. The fix is fresh if the provider
     * reports it available. Otherwise it is fresh only if the last fix, or the last availability
     * report, falls within updateInterval. For example, with an interval of 900000 and a fix
     * 600000 ms old it is true; a fix 1000000 ms old with an older availability stamp gives false.
     */
    protected static boolean isLocationFresh() {
        // Verify connected to Google service
        if (googleApiClient != null && googleApiClient.isConnected() &&
                latitude != TUException.getDefaultErrorCode()
                && longitude != TUException.getDefaultErrorCode()) {
            if (!locationAvailable && (System.currentTimeMillis() - lastUpdateTime <= updateInterval
                    || System.currentTimeMillis() - lastAvailableTime <= updateInterval)) {
                return true;
            } else {
                return locationAvailable;
            }
        }

        return false;
    }

    /**
     * Returns the version code of the Play Services package, or -1 if it is missing or the lookup
     * throws.
     */
    protected static int getGooglePlayVersion(final Context pContext) {
        try {
            final PackageInfo pi = pContext.getPackageManager().getPackageInfo("com.google.android.gms",
                    0);
            return pi.versionCode;
        } catch (Exception ex) {
            return -1;
        }
    }

    static Location buildLocation() {
        // The provider name is empty and only latitude and longitude are copied; either may still
        // be a sentinel code.
        final Location l = new Location("");
        l.setLatitude(getLatitude());
        l.setLongitude(getLongitude());
        return l;
    }
}

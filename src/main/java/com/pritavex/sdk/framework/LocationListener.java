package com.pritavex.sdk.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

/**
 * The LocationListener class sets up the google api client as the location update source to the sdk.
 */
class LocationListener {
    private static final String TAG = "TNAT_LISTENER_Location";
    /**
     * Updates arriving within 10000 ms (10 s) of registering the receiver do not restart
     * collection.
     */
    private static final long LOCATION_START_DELAY_MS = 10000L;
    private static boolean registered = false;
    private static boolean started = false;
    private static long locationReadyTime = 0;

    private static BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            SdkLogController.logDebug(TAG, "new Location Received");

            Bundle bundle = intent.getExtras();
            // Broadcasts without the location extra are ignored.
            if (bundle == null || bundle.getDoubleArray(IntentActions.getLocationChangeExtra1()) == null)
                return;

            // During the start delay a fix is only checked. If it is outside the filter or
            // background service is not allowed, the rejection is recorded; either way nothing
            // restarts.
            if(!isLocationReady()) {
                if(!UtilityFunctions.isCurrentLocationInFilter(FrameworkState.getContext()) || !FrameworkState.getNetworkStats().isBackgroundServiceAllowed()) {
                    AppDataUsageRowBuilder.onLocationRejected();
                }
                return;
            }

            // Collection restarts on a location change only when exportOnCellular is set. Errors
            // are logged and not rethrown from the receiver.
            if (FrameworkState.getNetworkStats().exportOnCellular) {
                try {
                    AutomatedCollectionManager.resetAndRestart(EventType.LocationChange, 0L);
                } catch (Exception ex) {
                    SdkLogController.logException(TAG, "NEW Location Received Error.", ex);
                }
            }
        }

    };

    /**
     * Ensures the location architecture is set to the sdk.
     */
    static void ensureLocationSource() {
        // Only installs GoogleLocationService when no source exists, so an existing one is kept.
        if (FrameworkState.getLocationService() == null) {
            FrameworkState.setLocationService(new GoogleLocationService());
        }
    }

    /**
     * connects to the google api client for callbacks from the core.
     * @param background true if launched in background mode.
     */
    static void connect(boolean background) {
        SdkLogController.logDebug(TAG, "connect To Location Services ");

        // Ensuring the receiver is registered
        registerReceiver();

        // The settings are in seconds; 1000L converts them to milliseconds in long arithmetic,
        // e.g. 60 gives 60000.
        long locationUpdateInterval = (FrameworkState.getNetworkStats().minResponseTestDelta * 1000L);
        long fastestInterval =  (FrameworkState.getNetworkStats().minThroughputTestDelta * 1000L);

        // In the background on API 23 and above a different update interval is used.
        if(background && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){
            locationUpdateInterval = (FrameworkState.getNetworkStats().periodicThroughputTestFrequency * 1000L);
        }

        SdkLogController.logError(TAG, "Init GooglePlayServ - BG:" + background +
                                     ",A:" + locationUpdateInterval + ", P:" + fastestInterval);

        ensureLocationSource();

        // started becomes true only when a source exists to start.
        if (FrameworkState.getLocationService() != null) {
            FrameworkState.getLocationService().start(FrameworkState.getContext(),
                                            true,
                                    FrameworkState.getNetworkStats().periodicServerResponseTestFrequency,
                                            locationUpdateInterval,
                                            fastestInterval,
                        LocationPriority.toLocationPriority(FrameworkState.getNetworkStats().locationRequestType),
                                            background);
            started = true;
        }
    }

    /**
     * Registers the locationReceiver BroadcastReceiver to the location change Intent.
     */
    private static void registerReceiver(){
        // The ready time is set only on first registration, so reconnecting while registered keeps
        // the original delay. After disconnect, the next connect restarts the 10 s wait.
        if(!registered){
            locationReadyTime = System.currentTimeMillis() + LOCATION_START_DELAY_MS;

            IntentFilter intFilt = new IntentFilter(IntentActions.getLocationChange());
            LocalBroadcaster.getInstance(FrameworkState.getContext()).registerReceiver(locationReceiver, intFilt);
            registered = true;
        }

    }

    /**
     * Disconnects from the google api client if the reference is non-null and removes the location updates.
     */
    static void disconnect() {
        SdkLogController.logDebug(TAG, "Removing location services");

        unregisterReceiver();

        if (FrameworkState.getLocationService() != null) {
            FrameworkState.getLocationService().stop();
        }
        // Cleared even when no source was set.
        started = false;
    }

    /**
     * Unregisters the locationReceiver BroadcastReceiver from the location change Intent.
     */
    private static void unregisterReceiver(){
        if(registered && locationReceiver != null){
            LocalBroadcaster.getInstance(FrameworkState.getContext()).unregisterReceiver(locationReceiver);
            registered  = false;
        }
    }

    /**
     * Checks whether the start delay after registering the receiver has passed.
     * @return true once the current time is past the ready time.
     */
    private static boolean isLocationReady(){
        // Strictly greater; before the first registration the ready time is 0, so this is true.
        return (System.currentTimeMillis() > locationReadyTime);
    }

    /**
     * Provides the current last good location fix.
     * @return double array of [latitude, longitude, altitude, accuracy, bearing accuracy].
     */
    static double[] getLocationData() {
        // Index order matches getLocationString and formatLocation.
        double[] l = new double[5];
        l[0] = 0.0;
        l[1] = 0.0;
        l[2] = 0.0;
        l[3] = 0.0;
        l[4] = 0.0;
        l[0] = getLatitude();
        l[1] = getLongitude();
        l[2] = getAltitude();
        l[3] = getAccuracy();
        l[4] = getBearingAccuracy();
        return l;
    }

    /**
     * Accessor for the latitude.
     * @return the latitude from the current location.
     */
    static double getLatitude() {
        return GoogleLocationService.getLatitude();
    }

    /**
     * Accessor for the longitude.
     * @return the longitude from the current location.
     */
    static double getLongitude() {
        return GoogleLocationService.getLongitude();
    }

    /**
     * Accessor for the altitude.
     * @return the altitude from the current location.
     */
    private static double getAltitude() {
        return GoogleLocationService.getAltitude();
    }

    /**
     * Accessor for the accuracy.
     * @return the accuracy from the current location.
     */
    private static double getAccuracy() {
        return GoogleLocationService.getAccuracy();
    }

    /**
     * Accessor for the bearing accuracy.
     * @return the bearing accuracy from the current location.
     */
    private static double getBearingAccuracy() {
        return GoogleLocationService.getBearingAccuracy();
    }

    /**
     * Formats the current location into a json array [latitude, longitude, altitude, accuracy, bearing accuracy].
     * @return the formatted location string.
     */
    static String getLocationString() {
        // No spaces are written, e.g. "[45.5,-73.6,10.0,0.0,0.0]".
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(getLatitude());
        sb.append(",");
        sb.append(getLongitude());
        sb.append(",");
        sb.append(getAltitude());
        sb.append(",");
        sb.append(getAccuracy());
        sb.append(",");
        sb.append(getBearingAccuracy());
        sb.append("]");
        return sb.toString();
    }

    /**
     * Formats a json array of the provided values in the same way that getLocationString does.
     * @param latitude The latitude value to format.
     * @param longitude The longitude value to format.
     * @param altitude The altitude value to format.
     * @param accuracy The accuracy value to format.
     * @param bearingAccuracy The bearing accuracy value to format.
     * @return [latitude, longitude, altitude, accuracy, bearing accuracy].
     * Warning: Will succeed on invalid parameters.
     */

    static String formatLocation(double latitude,
                                 double longitude,
                                 double altitude,
                                 double accuracy,
                                 double bearingAccuracy) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(latitude);
        sb.append(",");
        sb.append(longitude);
        sb.append(",");
        sb.append(altitude);
        sb.append(",");
        sb.append(accuracy);
        sb.append(",");
        sb.append(bearingAccuracy);
        sb.append("]");
        return sb.toString();
    }

    protected static boolean isStarted() {
        return started;
    }
}

/*
 * Watches the phone's cell location and signal strength through TelephonyManager. Signal callbacks
 * store the latest signal and its arrival time in static fields shared by all instances.
 * getFreshSignal hands that signal out only for measurement times no later than its arrival. Cell
 * location callbacks pass a fresh connection snapshot to ConnectivityReceiver when the connection
 * is not Wi-Fi. initTelephonyManager has to run before startListening, which otherwise registers
 * nothing.
 */
package com.pritavex.sdk.framework;

import android.content.Context;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

/**
 * Listens for signal strength and cell location changes
 * <p>
 *
 * @exclude
 */

class SignalStrengthListener extends PhoneStateListener {

    private static final String LOG_TAG = "TU_PhoneStateListener";

    /**
     * Shared by every instance and kept after stopListening. The signal is null and its time 0
     * until the first signal callback.
     */
    private static SignalStrength lastSignal = null;
    private static long lastSignalTime = 0;

    private static TelephonyManager telephonyManager = null;

    protected SignalStrengthListener() {
        super();
    }

    //returns the last signal only if it was received at or after the given time
    protected static SignalStrength getFreshSignal( final long currentMeasurementTime ) {
        // Example: a signal stored at time 1000 is returned for 900 or 1000, but null is returned
        // for 1100.
        if( currentMeasurementTime <= lastSignalTime ) {
            return lastSignal;
        } else {
            return null;
        }
    }

    private static void storeSignal( SignalStrength signal ) {
        // The time is the wall-clock time of the callback, which is what getFreshSignal compares
        // against.
        lastSignalTime = System.currentTimeMillis();
        lastSignal = signal;
    }

    private static void setTelephonyManager( TelephonyManager _telephonyManager ) {
        telephonyManager = _telephonyManager;
    }

    protected static void initTelephonyManager( Context context ) {
        // Only the first call fetches the service, and later contexts are ignored.
        if( telephonyManager == null ) {
            setTelephonyManager( (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE ) );
        }
    }

    private Context context = null;
    private boolean listening = true;

    //the first callback after starting to listen is skipped
    public void onCellLocationChanged( CellLocation location ) {

        // A missing context turns listening off, so later callbacks are ignored until
        // startListening sets it back to true.
        if( context == null || listening == false ) {
            listening = false;
            if( context == null ) {
                LoggerRegistry.logToSink( LogLevel.WARNING.maxCode, LOG_TAG, "Context is null in " + LOG_TAG, null );
            }
        } else {
            NetworkType3 networkType = ConnectionInformation.getConnectionType( context );

            // Wi-Fi and Wi-Fi roaming changes are ignored, and any other type is recorded with the
            // current time.
            if( networkType != NetworkType3.Wifi && networkType != NetworkType3.WifiRoaming ) {
                ConnectionSnapshot networkInfo = ConnectivityReceiver.buildNetworkInfo( context, System
                                .currentTimeMillis(),
                        networkType );
                ConnectivityReceiver.processState( context, networkInfo );
            }

        }
    }



    @Override
    public void onSignalStrengthsChanged( SignalStrength signalStrength ) {
        storeSignal( signalStrength );
    }

    protected void startListening( Context context ) {
        this.context = context;
        try {
            if( telephonyManager != null ) {
                // Without location permission nothing is registered.
                if( UtilityFunctions.isLocationPermissionGranted( this.context ) ) {
                    int events;
                    // From API 28 on, or when more than one SDK is present, only cell location is
                    // requested. No signal callbacks then arrive, so getFreshSignal can return
                    // only an older signal or null.
                    if( ( Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1 ) || ( SdkPreferences.hasMultipleSdks( context ) ) ) {
                        // cell location only
                        events = PhoneStateListener.LISTEN_CELL_LOCATION;
                    } else {
                        events = PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                                | PhoneStateListener.LISTEN_CELL_LOCATION;
                    }
                    telephonyManager.listen( this, events );
                }


            }
            // Set even when nothing was registered, and left unchanged if registration threw.
            listening = true;
        } catch( Exception e ) {
            LoggerRegistry.logToSink( LogLevel.WARNING.maxCode, LOG_TAG, "Start Telephony Listener failed: " + e.getMessage(), e );
        }
    }

    protected void stopListening() {
        try {
            if( telephonyManager != null ) {
                // Stops all callbacks, leaving the context, the listening flag and the stored
                // signal as they are.
                telephonyManager.listen( this, PhoneStateListener.LISTEN_NONE );
            }
        } catch( Exception e ) {
            LoggerRegistry.logToSink( LogLevel.WARNING.maxCode, LOG_TAG, "Stop Telephony Listener failed: " + e.getMessage(), e );
        }
    }
}

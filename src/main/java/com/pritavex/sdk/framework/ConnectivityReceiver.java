/*
 * Turns Android Wi-Fi supplicant, Wi-Fi network-state and connectivity-change broadcasts into
 * deduplicated connectivity events, all kept in static fields shared by every call. Supplicant and
 * network-state intents record handshake timestamps, and from them ipDelay and connectDelay are
 * derived and attached to a ConnectionSnapshot built by buildNetworkInfo. processState, under
 * stateLock, compares each snapshot with the last seen network type, SSID and cell values. Only
 * when something changed does it send a local broadcast intent, and for Wi-Fi and mobile it also
 * builds a connection report. register and unregister must be paired, and restoreState can seed
 * the comparison state before events arrive.
 */
package com.pritavex.sdk.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

/**
 * Monitors the connectivity state and generates connectivity events.
 */
class ConnectivityReceiver {
    /**
     * Handshake progress flags set by the supplicant and network-state handlers; resetTimers
     * clears all five at once, after a snapshot has taken the delays or when a new association
     * starts.
     */
    private static boolean ipAddressObtained = false;
    private static boolean authenticating = false;
    private static boolean connecting = false;
    private static boolean connected = false;
    private static boolean supplicantCompleted = false;
    /**
     * Epoch-millisecond timestamps of association, authentication start and start of IP
     * acquisition, and the two delays derived from them; the default error code marks a value not
     * yet seen, and it is what every comparison below tests for.
     */
    private static long associatedAt = TUException.getDefaultErrorCode();
    private static long authenticatingAt = TUException.getDefaultErrorCode();
    private static long ipAddressAt = TUException.getDefaultErrorCode();
    private static long ipDelay = TUException.getDefaultErrorCode();
    private static long connectDelay = TUException.getDefaultErrorCode();

    /**
     * SSID of the last Wi-Fi snapshot that produced an event; processState sets it to an empty
     * string after a mobile or no-network event and compares it on the next Wi-Fi snapshot.
     */
    private static String lastNetworkId = String.valueOf(TUException
            .getAltErrorCode());
    /**
     * Passed to every connection report built by processState; it is set only on the first
     * register call.
     */
    private static boolean forceUpload = false;
    /**
     * Cell values of the last mobile or no-network event, compared field by field in processState
     * to decide whether a new cell snapshot counts as a change.
     */
    private static int lastRadioType = TUException.getDefaultErrorCode();
    private static int lastLac = TUException.getDefaultErrorCode();
    private static int lastCellId = TUException.getDefaultErrorCode();
    private static int lastServiceState = TUException.getDefaultErrorCode();

    /**
     * Timestamp of the last snapshot that produced a broadcast, exposed by getLastEventTime.
     */
    private static long lastEventTime = TUException.getDefaultErrorCode();
    /**
     * Stays Unknown until the first snapshot with a known type; while it is Unknown, both delays
     * are forced to the alt error code.
     */
    private static NetworkType3 currentNetworkType = NetworkType3.Unknown;
    /**
     * Keeps register and unregister idempotent; Android throws IllegalArgumentException when an
     * unregistered receiver is unregistered.
     */
    private static boolean receiverRegistered = false;
    /**
     * Cached Wi-Fi identity, filled from an intent's "wifiInfo" extra when the cached Wi-Fi
     * permission is false, and reset to the alt error code when a connectivity change reports a
     * non-Wi-Fi type.
     */
    private static String ssid = String.valueOf(TUException.getAltErrorCode());
    private static String bssid = String.valueOf(TUException.getAltErrorCode());
    private static int frequency = TUException.getAltErrorCode();

    // Used only in logging.
    private static final String logTag = "TUConnectivityReceiver";

    /**
     * Get the current Wi-Fi Basic Service Set Identifier (BSSID).
     *
     * @return The BSSID of the current connection.
     */
    protected static String getBssid() {
        return bssid;
    }

    /**
     * Get the current Wi-Fi Service Set Identifier (SSID).
     *
     * @return The SSID of the current connection.
     */
    protected static String getSsid() {
        return ssid;
    }

    /**
     * Get the current Wi-Fi frequency in MHz.
     *
     * @return The current Wi-Fi frequency in MHz.
     */
    protected static int getFrequency() {
        return frequency;
    }

    /**
     * Register the connectivity connectivityReceiver.
     *
     * @param context Android application context.
     */
    protected static void register(Context context, boolean forceUpload) {
        // A second call while registered does nothing, so a different forceUpload value passed
        // then is ignored; use setForceUpload to change it.
        if (receiverRegistered == false) {
            ConnectivityReceiver.setForceUpload(forceUpload);

            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            iFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            iFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            // The null permission means any sender may deliver these intents; passing the
            // TaskExecutor handler makes onReceive run on that handler's thread rather than the
            // main thread.
            context.registerReceiver(connectivityReceiver, iFilter,
                    null, TaskExecutor.getHandler());
            receiverRegistered = true;
        }
    }

    /**
     * Unregister the connectivity connectivityReceiver.
     *
     * @param context Android application context.
     */
    protected static void unregister(Context context) {
        // Clears the network type, last SSID, cell values and last event time, so the first
        // snapshot after the next register is treated as new; the handshake timers are not reset
        // here.
        if (receiverRegistered == true) {
            context.unregisterReceiver(connectivityReceiver);
            currentNetworkType = NetworkType3.Unknown;
            lastNetworkId = String.valueOf(TUException.getAltErrorCode());
            resetLastValues();
            lastEventTime = TUException.getDefaultErrorCode();
            receiverRegistered = false;
        }
    }

    /**
     * Set force upload flag.
     *
     * @param forceUpload True if should upload immediately when connectivity changes.
     */
    protected static void setForceUpload(boolean forceUpload) {
        ConnectivityReceiver.forceUpload = forceUpload;
    }


    /**
     * Dispatches on the intent action; any exception, including one from a missing extra, is
     * caught and logged so it never escapes onReceive.
     */
    private static BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            try {
                String intentAction = intent.getAction();
                // Without the cached Wi-Fi permission, SSID and BSSID come from the intent's own
                // "wifiInfo" extra; the frequency getter exists only from API 21, so on older
                // devices the previous frequency is kept.
                if (!UtilityFunctions.getWifiPermissionCached() && intent.getExtras() != null) {
                    Object objWifi = intent.getExtras().get("wifiInfo");
                    if (objWifi != null) {
                        WifiInfo info = (WifiInfo) objWifi;
                        ssid = info.getSSID();
                        bssid = info.getBSSID();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            frequency = info.getFrequency();
                        }
                    }
                }

                // One timestamp per intent, shared by whichever handler runs, so the delays are
                // differences of these values.
                long timestamp = System.currentTimeMillis();
                // Switching on a String throws NullPointerException for a null action; the catch
                // below logs it.
                switch (intentAction) {
                    case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION:
                        // The raw supplicant state and its mapped detailed state are both passed,
                        // because the handler tests combinations of the two.
                        SupplicantState sState =
                                intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                        NetworkInfo.DetailedState detailedState = WifiInfo.getDetailedStateOf(sState);
                        handleSupplicantState(context, detailedState, sState, timestamp);
                        break;
                    case ConnectivityManager.CONNECTIVITY_ACTION:
                        // The snapshot is built for the type ConnectionInformation reports at this
                        // moment, not for anything carried in the intent.
                        ConnectionSnapshot conn =
                                buildNetworkInfo(
                                        context,
                                        timestamp,
                                        ConnectionInformation.getConnectionType(context));
                        //verify connectivity's conn type
                        if (conn.getConnectionType() == NetworkType3.Wifi ||
                                conn.getConnectionType() == NetworkType3.WifiRoaming) {
                            //if the ssid has not been set and it is not a new connection
                            //ignore do nothing
                            if (conn.getSsid().equals(String.valueOf(TUException
                                    .getAltErrorCode()))
                                    && !connected) {
                                // Skipped while the SSID is still the unset marker and no
                                // network-state CONNECTED has been seen since the last
                                // resetTimers.
                                break;
                            }
                            // connectDelay is only filled here if no handler has set it yet; for
                            // example, ipAddressAt 5000 and this intent at 5300 give 300, and with
                            // no IP timestamp it stays at the default error code.
                            if (connectDelay == TUException.getDefaultErrorCode()
                                    || connectDelay == 0) {
                                if (ipAddressAt != TUException.getDefaultErrorCode()) {
                                    connectDelay = timestamp - ipAddressAt;
                                } else {
                                    connectDelay = TUException.getDefaultErrorCode();
                                }
                            }

                            // For the first connection after registering or unregistering, both
                            // delays are replaced with the alt error code, so it never reports
                            // handshake timings.
                            if (currentNetworkType == NetworkType3.Unknown) {
                                connectDelay = TUException.getAltErrorCode();
                                ipDelay = TUException.getAltErrorCode();
                            }

                            // ipDelay travels as the snapshot's end time and connectDelay as its
                            // start time; buildIntent sends them under the authentication-time and
                            // DHCP-response-time keys.
                            conn.setEndTime(ipDelay);
                            conn.setStartTime(connectDelay);
                            // Cleared after being attached so that the next connection measures
                            // from its own association.
                            resetTimers();
                        } else {
                            // Not on Wi-Fi: clear the cached Wi-Fi values
                            bssid = String.valueOf(TUException.getAltErrorCode());
                            ssid = String.valueOf(TUException.getAltErrorCode());
                            frequency = TUException.getAltErrorCode();
                        }
                        // processState runs only when the intent carries network info and either
                        // that info is CONNECTED or the snapshot type is None; intermediate states
                        // produce no event.
                        NetworkInfo netInfo = intent
                                .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                        if (netInfo != null &&
                                (netInfo.getState() == NetworkInfo.State.CONNECTED ||
                                        conn.getConnectionType() == NetworkType3.None)) {
                            processState(context, conn);
                        }
                        break;
                    // Wi-Fi network-state intents only drive the flag and timing logic in
                    // handleNetworkState; that method emits a snapshot itself on CONNECTED.
                    case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                        NetworkInfo networkInfo =
                                intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                        if (networkInfo != null) {
                            NetworkInfo.State state = networkInfo.getState();
                            handleNetworkState(context, state, timestamp);
                        }
                        break;
                    default:
                }
            } catch (Exception e) {
                LoggerRegistry.logToSink(LogLevel.ERROR.maxCode,
                        logTag, "Error in conn receiver: " + e.getMessage(), e);
            }
        }
    };

    /**
     * After this, the next mobile or no-network snapshot compares as changed unless its values
     * also equal the default error code.
     */
    private static void resetLastValues() {
        lastRadioType = TUException.getDefaultErrorCode();
        lastCellId = TUException.getDefaultErrorCode();
        lastLac = TUException.getDefaultErrorCode();
        lastServiceState = TUException.getDefaultErrorCode();
    }

    /**
     * The parameter order is radio type, cell id, LAC, service state; restoreState calls it in
     * that order.
     */
    private static void setLastValues(int radioType, int cellId, int lac, int serviceState) {
        lastRadioType = radioType;
        lastCellId = cellId;
        lastLac = lac;
        lastServiceState = serviceState;
    }

    /**
     * Serialises processState, whose read-compare-update of the static last values must not
     * interleave between callers.
     */
    private static final Object stateLock = new Object();

    /**
     * Emits an event only when the snapshot differs from the remembered state, updating that state
     * only when it does.
     */
    protected static void processState(Context applicationContext, ConnectionSnapshot conn) {
        synchronized (stateLock) {
            try {
                final NetworkType3 connType = conn.getConnectionType();
                // Comparisons below use the type from before this call.
                final NetworkType3 previousType = currentNetworkType;
                // Right after a reset, the current type adopts the snapshot's type; if that is
                // also Unknown, nothing is emitted, so the Unknown case below runs only when a
                // known type was already current.
                if (currentNetworkType == NetworkType3.Unknown) {
                    currentNetworkType = connType;
                    if (currentNetworkType == NetworkType3.Unknown) {
                        return;
                    }
                }

                switch (connType) {
                    case Wifi:
                    case WifiRoaming:
                        String newSsid = conn.getSsid();
                        // Fires when the previous type was not Wi-Fi or the SSID changed;
                        // switching between Wifi and WifiRoaming on the same SSID fires nothing
                        // and leaves currentNetworkType unchanged, e.g. Wifi "a" followed by
                        // WifiRoaming "a".
                        if ((previousType != NetworkType3.Wifi &&
                                previousType != NetworkType3.WifiRoaming) ||
                                lastNetworkId == null || !lastNetworkId.equals(newSsid)) {
                            currentNetworkType = connType;
                            lastNetworkId = newSsid;
                            // A Wi-Fi event drops the tracked cell values, so cell state from
                            // before Wi-Fi is never compared against later.
                            resetLastValues();
                            sendBroadcast(applicationContext, conn);
                            lastEventTime = conn.getTimestamp();

                            // The third argument is true on this Wi-Fi path and false on the
                            // mobile path; lastEventTime is passed after being updated from this
                            // snapshot.
                            ConnectionInformation.buildConnectionReport(applicationContext,
                                conn, true, forceUpload, lastEventTime);
                        }

                        break;
                    case Mobile:
                    case MobileRoaming:
                        int newRadioType = conn.getRadioType();
                        int newCellId = conn.getCellId();
                        int newLac = conn.getLac();
                        int newServiceState = conn.getServiceState();

                        // Fires on entering mobile from any non-mobile type or on any change of
                        // radio type, cell id, LAC or service state; a switch between Mobile and
                        // MobileRoaming with identical cell values fires nothing.
                        if ((previousType != NetworkType3.Mobile &&
                                previousType != NetworkType3.MobileRoaming) ||
                                lastCellId != newCellId || lastRadioType != newRadioType ||
                                lastLac != newLac || lastServiceState != newServiceState) {
                            currentNetworkType = connType;
                            setLastValues(newRadioType, newCellId, newLac, newServiceState);
                            // An empty network id means the next Wi-Fi snapshot is compared
                            // against an empty string, not the last SSID.
                            lastNetworkId = "";
                            sendBroadcast(applicationContext, conn);
                            lastEventTime = conn.getTimestamp();

                            ConnectionInformation.buildConnectionReport(applicationContext,
                                conn, false, forceUpload, lastEventTime);
                        }
                        break;
                    // An Unknown snapshot while a type is current always adopts all of its values
                    // and broadcasts, but builds no connection report.
                    case Unknown:
                        currentNetworkType = connType;
                        lastNetworkId = conn.getSsid();
                        setLastValues(conn.getRadioType(), conn.getCellId(), conn.getLac(),
                                conn.getServiceState());
                        lastEventTime = conn.getTimestamp();
                        sendBroadcast(applicationContext, conn);
                        break;
                    // Covers None: fires when the previous type was not None or a cell value
                    // changed, and only broadcasts, with no connection report.
                    default:
                        newRadioType = conn.getRadioType();
                        newCellId = conn.getCellId();
                        newLac = conn.getLac();
                        newServiceState = conn.getServiceState();

                        if (previousType != NetworkType3.None ||
                                lastCellId != newCellId ||
                                lastRadioType != newRadioType || lastLac != newLac ||
                                lastServiceState != newServiceState) {
                            currentNetworkType = connType;
                            setLastValues(newRadioType, newCellId, newLac, newServiceState);
                            lastNetworkId = "";
                            sendBroadcast(applicationContext, conn);
                            lastEventTime = conn.getTimestamp();
                        }
                        break;
                }
            } catch (Exception e) {
                LoggerRegistry.logToSink(LogLevel.ERROR.maxCode,
                        logTag, "Error in conn receiver: check conn state: "
                                + e.getMessage(), e);
            }
        }
    }

    /**
     * Each Wi-Fi association cycle starts at ASSOCIATED, which resets the timers and stamps
     * associatedAt; ASSOCIATING and DISCONNECTED also reset, so a cycle that never reaches IP
     * acquisition leaves no stale timestamps.
     */
    private static void handleSupplicantState(Context applicationContext,
            NetworkInfo.DetailedState detailedState, SupplicantState sstate, long timestamp) {
        if (detailedState == NetworkInfo.DetailedState.CONNECTING &&
                sstate == SupplicantState.ASSOCIATING) {
            resetTimers();
        }
        if (detailedState == NetworkInfo.DetailedState.DISCONNECTED &&
                sstate == SupplicantState.DISCONNECTED) {
            resetTimers();
        }
        if (detailedState == NetworkInfo.DetailedState.CONNECTING &&
                sstate == SupplicantState.ASSOCIATED) {
            resetTimers();
            associatedAt = timestamp;
            authenticating = false;

            LoggerRegistry.logToSink(LogLevel.DEBUG.minCode, logTag, "CONNECTING: " +
                    timestamp, null);
        } else if (detailedState == NetworkInfo.DetailedState.AUTHENTICATING) {
            // Only the first AUTHENTICATING of a cycle is stamped; repeats keep the earlier time.
            if (!authenticating) {
                authenticatingAt = timestamp;
                authenticating = true;
                LoggerRegistry.logToSink(LogLevel.DEBUG.minCode, logTag, "AUTHENTICATING: " +
                        timestamp, null);
            }
        } else if (detailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
            authenticating = false;
            // Measured once per cycle, from authentication start if known, else from association;
            // for example, associatedAt 1000, authenticatingAt 1200 and ipAddressAt 1500 give an
            // ipDelay of 300.
            if (!ipAddressObtained) {
                ipAddressObtained = true;
                ipAddressAt = timestamp;
                LoggerRegistry.logToSink(LogLevel.DEBUG.minCode, logTag,
                        "OBTAINING IP ADDRESS: " + timestamp, null);
                if (authenticatingAt != TUException.getDefaultErrorCode()) {
                    ipDelay = ipAddressAt - authenticatingAt;
                } else {
                    if (associatedAt != TUException.getDefaultErrorCode()) {
                        ipDelay = ipAddressAt - associatedAt;
                    } else {
                        ipDelay = TUException.getDefaultErrorCode();
                    }
                }
            }
        }
        // COMPLETED emits the snapshot only when no network-state CONNECTING was seen; otherwise
        // the CONNECTED branch of handleNetworkState does it, and supplicantCompleted also lets
        // that branch proceed when CONNECTING was missed.
        if (sstate == SupplicantState.COMPLETED) {
            LoggerRegistry.logToSink(LogLevel.DEBUG.minCode, logTag,
                    "SupplicantState.COMPLETED: " + timestamp, null);
            supplicantCompleted = true;
            if (!connecting) {
                if (currentNetworkType == NetworkType3.Unknown) {
                    connectDelay = TUException.getAltErrorCode();
                    ipDelay = TUException.getAltErrorCode();
                } else {
                    if (ipAddressAt != TUException.getDefaultErrorCode()) {
                        connectDelay = timestamp - ipAddressAt;
                    } else {
                        connectDelay = TUException.getDefaultErrorCode();
                    }
                }

                NetworkType3 connType =
                        ConnectionInformation.getConnectionType(applicationContext);
                // Only a Wi-Fi type produces a snapshot here; for other types the timers and
                // supplicantCompleted are left as they are.
                if (connType == NetworkType3.Wifi || connType == NetworkType3.WifiRoaming) {
                    ConnectionSnapshot conn = buildNetworkInfo(
                            applicationContext,
                            timestamp,
                            ConnectionInformation.getConnectionType(applicationContext));
                    conn.setEndTime(ipDelay);
                    conn.setStartTime(connectDelay);
                    // The timers are reset before processState so the delays are attached to one
                    // snapshot only.
                    resetTimers();
                    processState(applicationContext, conn);
                }
            }
        }
    }

    /**
     * DISCONNECTING and DISCONNECTED clear the flags, CONNECTING sets the connecting flag, and
     * CONNECTED emits a Wi-Fi snapshot only if CONNECTING or supplicant COMPLETED was seen since
     * the last reset.
     */
    private static void handleNetworkState(Context applicationContext, NetworkInfo.State state,
            long timestamp) {
        // disconnect cases
        if (state == NetworkInfo.State.DISCONNECTING ||
                state == NetworkInfo.State.DISCONNECTED) {
            LoggerRegistry.logToSink(LogLevel.DEBUG.minCode, logTag,
                    "NetworkInfo.State.CONNECTING: ", null);
            connected = false;
            connecting = false;
            // The alt error code set here is neither the default error code nor 0, so the
            // connectivity-change path keeps it until resetTimers runs.
            connectDelay = TUException.getAltErrorCode();
        }

        // connect cases
        if (state == NetworkInfo.State.CONNECTING) {
            LoggerRegistry.logToSink(LogLevel.DEBUG.minCode, logTag,
                    "NetworkInfo.State.CONNECTING: ", null);
            if (!connecting) {
                connecting = true;
            }
        }
        if (state == NetworkInfo.State.CONNECTED) {
            LoggerRegistry.logToSink(LogLevel.DEBUG.minCode, logTag,
                    "NetworkInfo.State.CONNECTED: ", null);
            // For example, a CONNECTED that arrives with neither flag set only clears both flags
            // and emits nothing.
            if (connecting || supplicantCompleted) {
                connected = true;

                if (currentNetworkType == NetworkType3.Unknown) {
                    connectDelay = TUException.getAltErrorCode();
                    ipDelay = TUException.getAltErrorCode();
                } else {
                    if (ipAddressAt != TUException.getDefaultErrorCode()) {
                        // For example, ipAddressAt 5000 and CONNECTED at 5250 give a connectDelay
                        // of 250.
                        connectDelay = timestamp - ipAddressAt;
                    } else {
                        connectDelay = TUException.getDefaultErrorCode();
                    }
                }

                NetworkType3 connType =
                        ConnectionInformation.getConnectionType(applicationContext);
                if (connType == NetworkType3.Wifi || connType == NetworkType3.WifiRoaming) {
                    ConnectionSnapshot conn =
                            buildNetworkInfo(applicationContext, timestamp, connType);
                    conn.setEndTime(ipDelay);
                    conn.setStartTime(connectDelay);
                    resetTimers();
                    processState(applicationContext, conn);
                }
            } else {
                connected = false;
                connecting = false;

            }
        }
    }

    /**
     * Clears every handshake timestamp, both delays and all five flags; the network type, SSID and
     * cell values used for change detection are untouched.
     */
    private static void resetTimers() {
        associatedAt = TUException.getDefaultErrorCode();
        authenticatingAt = TUException.getDefaultErrorCode();
        ipDelay = TUException.getDefaultErrorCode();
        ipAddressAt = TUException.getDefaultErrorCode();
        connectDelay = TUException.getDefaultErrorCode();

        authenticating = false;
        connected = false;
        connecting = false;
        supplicantCompleted = false;
        ipAddressObtained = false;

    }

    /**
     * Goes through LocalBroadcaster, so listeners must register there, not with the system.
     */
    private static void sendBroadcast(Context applicationContext, ConnectionSnapshot conn) {
        LocalBroadcaster
                .getInstance(applicationContext)
                .sendBroadcast(buildIntent(conn));
    }

    /**
     * Create the connectivity intent for broadcasting.
     *
     * @param snapshot The connection snapshot.
     * @return The connectivity intent.
     */
    private static Intent buildIntent(ConnectionSnapshot snapshot) {
        // Each extra key from IntentActions is paired with the snapshot getter beside it, and
        // listeners read values by those keys, so a change on either side changes what they
        // receive.
        Intent messageIntent = new Intent();
        messageIntent.setAction(IntentActions.getConnectivityChange());
        messageIntent.putExtra(IntentActions.getConnectivityType(),
                snapshot.getConnectionType().getCode());
        messageIntent.putExtra(IntentActions.getAuthenticationTime(),
                snapshot.getEndTime());
        messageIntent.putExtra(IntentActions.getBsic(), snapshot.getMobileType());
        messageIntent.putExtra(IntentActions.getBssid(), snapshot.getBssid());
        messageIntent.putExtra(IntentActions.getCid(), snapshot.getCellId());
        messageIntent.putExtra(IntentActions.getDhcpResponseTime(),
                snapshot.getStartTime());
        messageIntent.putExtra(IntentActions.getLac(), snapshot.getLac());
        messageIntent.putExtra(IntentActions.getMnc(), snapshot.getSignalQuality());
        messageIntent.putExtra(IntentActions.getMcc(), snapshot.getSignalLevel());
        messageIntent.putExtra(IntentActions.getMobileChannel(),
                snapshot.getNetworkGeneration());
        messageIntent.putExtra(IntentActions.getPci(), snapshot.getServiceState());
        messageIntent.putExtra(IntentActions.getServiceProvider(),
                snapshot.getNetworkId());
        messageIntent.putExtra(IntentActions.getSsid(), snapshot.getSsid());
        messageIntent.putExtra(IntentActions.getTech(), snapshot.getRadioType());
        messageIntent.putExtra(IntentActions.getTzone(), snapshot.getDataState());
        messageIntent.putExtra(IntentActions.getWifiFreq(), snapshot.getFrequency());
        messageIntent.putExtra(IntentActions.getConnectivityTime(),
                snapshot.getTimestamp());
        return messageIntent;
    }

    /**
     * Restore the connectivity state of the class.
     *
     * @param eventTime    The time the event occurred.
     * @param cellId       The cell ID.
     * @param lac          The location area code.
     * @param radioType    The radio type.
     * @param serviceState The service state.
     * @param networkId    The network ID.
     * @param networkType  The network type.
     */
    protected static void restoreState(long eventTime, int cellId, int lac, int radioType,
                                       int serviceState, String networkId, NetworkType3 networkType) {
        // Seeds the comparison state so the next processState compares against these values
        // instead of treating its snapshot as new; a networkType of Unknown instead makes the next
        // snapshot adopt its own type.
        lastEventTime = eventTime;
        setLastValues(radioType, cellId, lac, serviceState);
        lastNetworkId = networkId;
        currentNetworkType = networkType;

        // The handshake state is not restored, so timings begin with the next association.
        resetTimers();
    }

    /**
     * Retrieve the last time a connectivity event occurred.
     *
     * @return Time of last event.
     */
    protected static long getLastEventTime() {
        return lastEventTime;
    }

    protected static ConnectionSnapshot buildNetworkInfo(
            Context applicationContext, long timestamp, NetworkType3 connection) {
        SdkPreferences.createSdkStateManager(applicationContext);

        ConnectionSnapshot snapshot;

        // Wi-Fi types wrap network info; mobile types and None wrap cell info with the flag true
        // and false respectively; any other type, such as Unknown, gets only the base info.
        if (connection == NetworkType3.Wifi || connection == NetworkType3.WifiRoaming) {
            snapshot = ConnectionBase.wrapNetworkInfo(
                    applicationContext,
                    timestamp,
                    connection);
        } else if (connection == NetworkType3.Mobile ||
                connection == NetworkType3.MobileRoaming) {
            snapshot = ConnectionBase.wrapCellInfo(
                    applicationContext,
                    timestamp,
                    connection,
                    true);
        } else if (connection == NetworkType3.None) {
            snapshot = ConnectionBase.wrapCellInfo(
                    applicationContext,
                    timestamp,
                    connection, false);
            // When cell id, LAC, signal level and signal quality all equal the default error code
            // and the radio type is UNKNOWN, the cell data is treated as a failed read and
            // replaced by base info.
            if (snapshot.getCellId() == TUException.getDefaultErrorCode() &&
                    snapshot.getLac() == TUException.getDefaultErrorCode() &&
                    snapshot.getSignalLevel() == TUException.getDefaultErrorCode() &&
                    snapshot.getSignalQuality() == TUException.getDefaultErrorCode() &&
                    snapshot.getRadioType() == NetworkType2.UNKNOWN.getCode()) {
                // Had cell info error -> clean up connection
                snapshot = ConnectionBase.wrapBaseInfo(timestamp, connection);
            }
        } else {
            snapshot = ConnectionBase.wrapBaseInfo(timestamp, connection);
        }

        return snapshot;
    }
}

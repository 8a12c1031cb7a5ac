/*
 * Builds a one-time snapshot of the cellular connection from the TelephonyManager: operator name,
 * the identifier pair, signal values, cell id, TAC, PCI and network generation. All of this work
 * happens in the constructor, which takes one of three paths: a single SDK, several SDKs on
 * Android above 8.1 using the data subscription's manager, or several SDKs on older versions using
 * the reflected helpers and the active NetworkInfo. Every int field starts at
 * TUException.getAltErrorCode(), so a value that cannot be read keeps that code. The connection
 * type passed to the base class is then replaced according to internet availability and roaming.
 */
package com.pritavex.sdk.framework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import java.util.List;

/**
 * Class that represents a snapshot of a cellular connection.
 */
class CellConnectionInfo extends ConnectionBase {
    /**
     * Log tag for messages written while the snapshot is collected.
     */
    private static final String TAG = "TUConnection_Cell_Info";

    private String networkName = "";
    private int rsrp = TUException.getAltErrorCode();
    private int rssi = TUException.getAltErrorCode();
    /**
     * Pair returned by getMccMnc or getMccMncReflected; elements 0 and 1 are passed on to
     * getCellLocationInfo, and both keep the error code when that step is not reached.
     */
    private int[] cellIdentifiers = {TUException.getAltErrorCode(), TUException.getAltErrorCode()};
    private int sinr = TUException.getAltErrorCode();
    private int rsrq = TUException.getAltErrorCode();
    private int cellId = TUException.getAltErrorCode();
    private int networkGeneration = TUException.getAltErrorCode();
    private int tac = TUException.getAltErrorCode();
    private int pci = TUException.getAltErrorCode();

    /**
     * Creates and populates an object of type TUCell_Connection_Info.
     * @param context The Application Context.
     */
    @SuppressLint("MissingPermission")
    CellConnectionInfo(Context context, long timestamp, NetworkType3 workingNetworkType, boolean internetAvailable) {
        super(timestamp, workingNetworkType);
        // Stays false when collection throws before roaming is read, and on the older multi-SDK
        // path when there is no active NetworkInfo.
        boolean isRoaming = false;
        TelephonyManager telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int currentNetworkType;
        IntervalSettings info;

        if (telMan != null) {
            try {
                // Without location permission, no cell info list is requested and null is passed
                // to getCellLocationInfo.
                boolean hasLocationPermission = UtilityFunctions.isLocationPermissionGranted(context);
                List<CellInfo> cellInfoList = null;
                if (hasLocationPermission) {
                    try {
                        cellInfoList = telMan.getAllCellInfo();
                    } catch (Exception ex) {
                        // A failure here is logged at INFO level only, and collection goes on with
                        // a null list.
                        SdkLogController.logWithLevel(LogLevel.INFO.minCode, TAG,"TelephonyManager.getAllCellInfo() threw exception: ", ex);
                    }
                }
                if (SdkPreferences.hasMultipleSdks(context)){
                    // Only Android 9 and above take this branch, which rebinds the manager to the
                    // data subscription.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1){ //Android version is above 8.1
                        int subId = SdkPreferences.getSdkStateManager(context).getDataSubscriptionId();
                        // From here on, every query describes the data subscription rather than
                        // the manager's default subscription.
                        telMan = telMan.createForSubscriptionId(subId);
                        // Returning here skips setConnectionType, so the fields keep their
                        // defaults and the connection type stays the one given to the constructor.
                        if (telMan == null)
                            return;
                        currentNetworkType = telMan.getNetworkType();
                        networkName = ConnectionInformation.getNetworkOperatorName(telMan);
                        cellIdentifiers = ConnectionInformation.getMccMnc(telMan, hasLocationPermission, ConnectionInformation.toNetworkType(currentNetworkType));
                        info = ConnectionInformation.getCellLocationInfo(cellInfoList, telMan, hasLocationPermission, cellIdentifiers[0], cellIdentifiers[1]);
                        isRoaming = telMan.isNetworkRoaming();
                    }else{
                        final SimConfig simConfig = SdkPreferences.getSdkSession(context);
                        networkName = ConnectionInformation.getNetworkOperatorNameReflected(context, telMan, simConfig);
                        // Starts at 0. It is filled from the active network's subtype, and the
                        // reflected helper is asked only when that still gives 0.
                        currentNetworkType = 0;
                        NetworkInfo networkInfo = null;

                        // Only when default data and voice use the same subscription are
                        // identifiers and cell details read; otherwise an empty IntervalSettings
                        // is used and the network type stays 0.
                        if (SdkPreferences.getSdkStateManager(context).isDefaultDataAndVoiceSame()) {
                            ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                            if (conMan == null)
                                return;
                            networkInfo = conMan.getActiveNetworkInfo();
                            if (networkInfo != null) {
                                currentNetworkType = networkInfo.getSubtype();
                            }
                            if (currentNetworkType == 0)
                                currentNetworkType = ConnectionInformation.getNetworkTypeReflected(telMan, simConfig);
                            cellIdentifiers = ConnectionInformation.getMccMncReflected(telMan, hasLocationPermission, simConfig, ConnectionInformation.toNetworkType(currentNetworkType));
                            info = ConnectionInformation.getCellLocationInfo(cellInfoList, telMan, hasLocationPermission, cellIdentifiers[0], cellIdentifiers[1]);
                        } else {
                            info = new IntervalSettings();
                        }
                        isRoaming = networkInfo != null && networkInfo.isRoaming();
                    }
                }else{
                    networkName = ConnectionInformation.getNetworkOperatorName(telMan);
                    currentNetworkType = telMan.getNetworkType();
                    cellIdentifiers = ConnectionInformation.getMccMnc(telMan, hasLocationPermission, ConnectionInformation.toNetworkType(currentNetworkType));
                    info = ConnectionInformation.getCellLocationInfo(cellInfoList, telMan, hasLocationPermission, cellIdentifiers[0], cellIdentifiers[1]);
                    isRoaming = telMan.isNetworkRoaming();
                }
                // IntervalSettings slots map as follows: first is SINR, second RSRQ, third RSRP,
                // fourth RSSI, fifth cell id, sixth TAC, seventh PCI; the counter feeds the
                // generation check below.
                rsrp = info.getThird();
                rssi = info.getFourth();
                cellId = info.getFifth();
                tac = info.getSixth();
                pci = info.getSeventh();
                sinr = info.getFirst();
                rsrq = info.getSecond();
                // The generation comes from validateNetworkType, which combines the counter
                // reported with the cell details and the code of the manager's current network
                // type.
                networkGeneration = ConnectionInformation.validateNetworkType(info.getCounter(), ConnectionInformation.toNetworkType(currentNetworkType).getCode());
                // For an LTE or LTE_CA result whose cell id was never read, the alternate error
                // code is replaced with the default error code. Other generations keep the
                // alternate code.
                if (((NetworkType2.fromCode(networkGeneration) == NetworkType2.LTE) ||
                        NetworkType2.fromCode(networkGeneration) == NetworkType2.LTE_CA) && cellId == TUException.getAltErrorCode()) {
                    cellId = TUException.getDefaultErrorCode();
                }
            } catch (Exception ex) {
                // Fields assigned before the exception keep their values and the rest keep their
                // error defaults. The connection type is still set below.
                LoggerRegistry.logToSink(LogLevel.WARNING.minCode, TAG, "Could not retrieve cell info when creating TUCell_Connection_Info object", ex);
            }

            // Without internet the type is None whatever the roaming state; with internet it is
            // MobileRoaming or Mobile.
            if (internetAvailable){
                setConnectionType(toConnectionType(isRoaming));
            } else{
                setConnectionType(NetworkType3.None);
            }
        }

    }

    private NetworkType3 toConnectionType(boolean isRoaming) {
        return isRoaming ? NetworkType3.MobileRoaming : NetworkType3.Mobile;
    }

    /**
     * A code that NetworkType2.fromCode can map back to a generation, or the alternate error code
     * if collection failed first.
     */
    int getNetworkGeneration() {
        return networkGeneration;
    }

    String getNetworkName() {
        return networkName;
    }

    int getRsrp() {
        return rsrp;
    }

    int getRssi() {
        return rssi;
    }

    int getSinr() {
        return sinr;
    }

    int getRsrq() {
        return rsrq;
    }

    int getCellId() {
        return cellId;
    }

    int getTac() {
        return tac;
    }

    int getPci() {
        return pci;
    }
}

/*
 * Holds the fields every connection snapshot shares: connection type, timestamp and the time zone
 * offset in seconds. Its static factories build a cellular, Wi-Fi or plain snapshot and wrap it in
 * a ConnectionSnapshot. Subclasses pass the timestamp and type up through the constructor and may
 * overwrite the type later with setConnectionType.
 */
package com.pritavex.sdk.framework;

import android.content.Context;

/**
 * Class for representing a base snapshot of the current connection.
 */
class ConnectionBase {
    private NetworkType3 connectionType = NetworkType3.None;
    private long timestamp = 0;
    private int timezoneOffset = 0;

    ConnectionBase(long timestamp, NetworkType3 connectionType) {
        this.connectionType = connectionType;
        this.timestamp = timestamp;
        // The offset is the device's offset at the moment of construction, not one derived from
        // the timestamp argument.
        this.timezoneOffset = UtilityFunctions.getTimezoneOffsetSeconds();
    }

    /**
     * CellConnectionInfo calls this after construction to replace the type it was given.
     */
    void setConnectionType(NetworkType3 value) {
        connectionType = value;
    }

    NetworkType3 getConnectionType() {
        return connectionType;
    }

    int getTimezoneOffset() {
        return timezoneOffset;
    }

    long getTimestamp() {
        return timestamp;
    }

    private static CellConnectionInfo createCellInfo(Context context, long timestamp, NetworkType3 workingNetworkType, boolean internetAvailable) {
        return new CellConnectionInfo(context, timestamp, workingNetworkType, internetAvailable);
    }

    private static WifiInfo2 createNetworkInfo(Context context, long timestamp, NetworkType3 connectionType) {
        // On Wi-Fi the snapshot gets true and the given type. Otherwise it gets false and Unknown,
        // and the connectionType argument is ignored.
        return (ConnectionInformation.isOnWifi(context)) ? new WifiInfo2(context, timestamp, true, connectionType) : new WifiInfo2(context, timestamp, false, NetworkType3.Unknown);
    }

    private static ConnectionBase createBaseInfo(long timestamp, NetworkType3 connectionType) {
        return new ConnectionBase(timestamp, connectionType);
    }

    static ConnectionSnapshot wrapNetworkInfo(Context context, long timestamp, NetworkType3 connectionType){
        return new ConnectionSnapshot(createNetworkInfo(context, timestamp, connectionType));
    }

    /**
     * All of the telephony work runs inside this call, in the CellConnectionInfo constructor.
     */
    static ConnectionSnapshot wrapCellInfo(Context context, long timestamp, NetworkType3 workingNetworkType, boolean internetAvailable){
        CellConnectionInfo object = createCellInfo(context, timestamp, workingNetworkType, internetAvailable);
        return new ConnectionSnapshot(object);
    }

    static ConnectionSnapshot wrapBaseInfo(long timestamp, NetworkType3 connectionType){
        return new ConnectionSnapshot(createBaseInfo(timestamp, connectionType));
    }
}

/*
 * Holds one connection's values in fields that default to the default error code, or to its text
 * for strings, with an Unknown type and a zero timestamp. The base constructor copies only the
 * type and timestamp. The Wi-Fi and cell constructors chain to it and then fill their own fields,
 * so cell-only fields stay at their defaults on a Wi-Fi snapshot and the reverse. The full
 * constructor sets every field from its arguments. Only the start and end times can change after
 * construction.
 */
package com.pritavex.sdk.framework;

/**
 * The values of one connection as the Connection table stores them, taken from a Wi-Fi, cell or
 * base snapshot, or from a connectivity broadcast. Values that were not read keep the default
 * error code.
 */
class ConnectionSnapshot {
    private NetworkType3 connectionType = NetworkType3.Unknown;
    /**
     * Zero, not the error code, when no ConnectionBase supplied a timestamp.
     */
    private long timestamp = 0L;
    private int radioType = TUException.getDefaultErrorCode();
    /**
     * String fields start as the error code rendered as text rather than null. They become null
     * only if a constructor argument or getter returns null.
     */
    private String networkId = String.valueOf(TUException.getDefaultErrorCode());
    private int cellId = TUException.getDefaultErrorCode();
    private int lac = TUException.getDefaultErrorCode();
    private String ssid = String.valueOf(TUException.getDefaultErrorCode());
    private String bssid = String.valueOf(TUException.getDefaultErrorCode());
    /**
     * None of the base, Wi-Fi or cell constructors fills these; they come from the full
     * constructor or from the setters.
     */
    private long startTime = TUException.getDefaultErrorCode();
    private long endTime = TUException.getDefaultErrorCode();
    private int signalLevel = TUException.getDefaultErrorCode();
    private int signalQuality = TUException.getDefaultErrorCode();
    private int networkGeneration = TUException.getDefaultErrorCode();
    private int serviceState = TUException.getDefaultErrorCode();
    private int dataState = TUException.getDefaultErrorCode();
    private int frequency = TUException.getDefaultErrorCode();
    private int mobileType = TUException.getDefaultErrorCode();

    ConnectionSnapshot() {
    }

    ConnectionSnapshot(ConnectionBase base) {
        connectionType = base.getConnectionType();
        timestamp = base.getTimestamp();
    }

    ConnectionSnapshot(WifiInfo2 wifi) {
        // The cast selects the ConnectionBase constructor. Without it, this call would resolve to
        // this same constructor, which Java rejects as a recursive constructor invocation.
        this((ConnectionBase) wifi);
        ssid = wifi.getSsid();
        bssid = wifi.getBssid();
        // RSSI goes into signalLevel and link speed into signalQuality. A cell snapshot uses the
        // same two fields for RSRP and RSRQ.
        signalLevel = wifi.getRssi();
        signalQuality = wifi.getLinkSpeed();
        frequency = wifi.getFrequency();
    }

    ConnectionSnapshot(CellConnectionInfo cell) {
        this((ConnectionBase) cell);
        networkId = cell.getNetworkName();
        // The network generation fills both radioType and networkGeneration, so on a cell snapshot
        // the two are always equal.
        radioType = cell.getNetworkGeneration();
        networkGeneration = cell.getNetworkGeneration();
        cellId = cell.getCellId();
        // The tracking area code is stored in the lac field, and the PCI is stored in mobileType.
        lac = cell.getTac();
        signalLevel = cell.getRsrp();
        signalQuality = cell.getRsrq();
        mobileType = cell.getPci();
    }

    ConnectionSnapshot(NetworkType3 connectionType, int radioType, String networkId, long timestamp,
                       int cellId, int lac, String bssid, String ssid, long endTime, long startTime,
                       int signalLevel, int signalQuality, int networkGeneration, int serviceState,
                       int dataState, int frequency, int mobileType) {
        this.connectionType = connectionType;
        this.radioType = radioType;
        this.networkId = networkId;
        this.timestamp = timestamp;
        this.cellId = cellId;
        this.lac = lac;
        this.bssid = bssid;
        this.ssid = ssid;
        this.endTime = endTime;
        this.startTime = startTime;
        this.signalLevel = signalLevel;
        this.signalQuality = signalQuality;
        this.networkGeneration = networkGeneration;
        this.serviceState = serviceState;
        this.dataState = dataState;
        this.frequency = frequency;
        this.mobileType = mobileType;
    }

    NetworkType3 getConnectionType() {
        return connectionType;
    }

    long getTimestamp() {
        return timestamp;
    }

    int getRadioType() {
        return radioType;
    }

    String getNetworkId() {
        return networkId;
    }

    int getCellId() {
        return cellId;
    }

    int getLac() {
        return lac;
    }

    String getSsid() {
        return ssid;
    }

    String getBssid() {
        return bssid;
    }

    long getStartTime() {
        return startTime;
    }

    void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    long getEndTime() {
        return endTime;
    }

    void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    int getSignalLevel() {
        return signalLevel;
    }

    int getSignalQuality() {
        return signalQuality;
    }

    int getNetworkGeneration() {
        return networkGeneration;
    }

    int getServiceState() {
        return serviceState;
    }

    int getDataState() {
        return dataState;
    }

    int getFrequency() {
        return frequency;
    }

    int getMobileType() {
        return mobileType;
    }
}

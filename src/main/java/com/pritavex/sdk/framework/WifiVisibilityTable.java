package com.pritavex.sdk.framework;

import android.content.ContentValues;

/** Wi-Fi Visibility Table structure. */
class WifiVisibilityTable {
    /** Identifier used for logging and error messages. */
    static final String wifiTableTag = "TNAT_DBTABLE_WifiVisibility";

    /** Timestamp of capture. */
    private static final String timestampColumn = "TIMESTAMP";

    /** BSSID. */
    private static final String bssidColumn = "BSSID";

    /** SSID. */
    private static final String ssidColumn = "SSID";

    /** RSSI. */
    private static final String rssiColumn = "RSSI";

    /** Frequency. */
    private static final String frequencyColumn = "FREQUENCY";

    /** Location of Wifi observation. */
    private static final String locationColumn = "LOCATION";

    /** Capabilities. */
    private static final String capabilitiesColumn = "CAPABILITIES";

    /** Name of the Wi-Fi visibility table. */
    static final String tableName = DbTables.WIFI_VISIBILITY_TABLE;

    /**
     * Builds {@link ContentValues} to be used by SQL commands on
     * {@link #tableName}.
     *
     */
    static ContentValues buildValues(final long timestamp, final String bssid,
            final String ssid, final int rssi, final int frequency,
            final String location, final String capabilities ) {
        // The column names are private, so this builder is the only place other classes get these
        // keys from.
        final ContentValues values = new ContentValues();
        // ContentValues keeps each value's Java type. A null bssid, ssid, location or capabilities
        // is stored as SQL NULL.
        values.put(timestampColumn, timestamp);
        values.put(bssidColumn, bssid);
        values.put(ssidColumn, ssid);
        values.put(rssiColumn, rssi);
        values.put(frequencyColumn, frequency);
        values.put(locationColumn, location);
        values.put(capabilitiesColumn, capabilities);
        return values;
    }
}

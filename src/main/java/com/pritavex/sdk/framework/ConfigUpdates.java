package com.pritavex.sdk.framework;

import java.util.Date;

/**
 * The downloaded deployment configuration (DSC) and the timer that refreshes it.
 */
interface ConfigUpdates extends DataStateListener {

    String getStringValue(String key);

    long getVersion();

    void setRefreshTime(long period);

    long getTimestamp();

    void setUnchangedTime(long initialDelay);

    String getName();

    Date getDate();
}

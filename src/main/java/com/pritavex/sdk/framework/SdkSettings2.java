/*
 * Declares read access to the updatable settings: export times (some as strings, some as longs),
 * counters, error-period values and flags. It also exposes two stored location lists, which are
 * parsed on demand and may throw JSONException.
 */
package com.pritavex.sdk.framework;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Interface that defines the methods for accessing updatable sdk settings.
 */
interface SdkSettings2 {

    /**
     * Each element is one stored location array; parsing stored JSON can throw.
     */
    ArrayList<Double[]> getSavedLocations() throws JSONException;

    String getDeviceId();

    String getLastExportTimeString();

    String getPendingExportString();

    String getLastExportAttemptString();

    long getLastExportTime();

    String getLocationServerResponseCount();

    String getLastDkCheckTimeString();

    boolean isKillSwitchActive();

    boolean isDbCleanupPending();

    long getErrorPeriodStartTime();

    boolean isLastExportFailed();

    int getErrorCount();

    int getErrorPeriodCount();

    int getLocationThroughputCount();

    boolean isDbFailure();

    ArrayList<Double[]> getPendingLocations() throws JSONException;
}

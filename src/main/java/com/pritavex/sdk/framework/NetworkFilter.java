package com.pritavex.sdk.framework;

import android.content.Context;

import java.util.ArrayList;

/**
 * Decides whether passive, response and throughput tests are due on the current network, location
 * and time.
 */
class NetworkFilter {

    private static String logTag = "TNAT_SDK_NetworkFilter";

    /**
     * Network Filter - only want to capture samples on certain networks if provided.
     * At least one filter needs to be met to run the test for each network type - if returns true
     * should run test - if returns false should not run test.
     *
     * @param params TestParams object
     * @return true if we should run a test, false if we should NOT run a test
     */
    static boolean passesNetworkFilter(TestParams params) {
        // Any exception in the filtering leaves the result false, so the test is skipped.
        boolean shouldRunTest = false;
        try {
            String state;
            ArrayList<String> timesFilter;
            ArrayList<String> networkFilters;
            boolean isNetFilterProvided = false;
            boolean isTimeFilterProvided = false;
            // The connection type picks the branch. A value matching none of the listed network types
            // returns false.
            int networkType = FrameworkState.getConnectionType();

            // check for a WIFI connection passed in parameters times filter
            if (networkType == NetworkType3.Wifi.getCode() ||
                    networkType == NetworkType3.WifiRoaming.getCode()) {
                // On Wi-Fi only the times list applies. A null or empty list means no filter, so
                // the test runs.
                timesFilter = ConfigurationContainer.jsonArrayToList(params.getTimes());
                if (timesFilter == null || timesFilter.isEmpty()) {
                    shouldRunTest = true;
                } else {
                    state = FrameworkState.getStateLabel();
                    // Exact match against the lowercased state label, so entries must be stored
                    // lowercase to match.
                    shouldRunTest = containsEntry(timesFilter, state.toLowerCase());
                }
            }
            // must be a Mobile connection
            else if (networkType == NetworkType3.Mobile.getCode() ||
                    networkType == NetworkType3.None.getCode() ||
                    networkType == NetworkType3.MobileRoaming.getCode()) {
                // None is handled together with the mobile types. Here a null list throws at
                // isEmpty and ends as false.
                timesFilter = ConfigurationContainer.jsonArrayToList(params.getIntervals());
                networkFilters = ConfigurationContainer.jsonArrayToList(params.getSizes());

                // check if either filters are provided
                isNetFilterProvided = !networkFilters.isEmpty();

                isTimeFilterProvided = !timesFilter.isEmpty();

                // no filters provided
                if (!isTimeFilterProvided && !isNetFilterProvided) {
                    shouldRunTest = true;
                }
                // time filter only provided
                else if (isTimeFilterProvided && !isNetFilterProvided) {
                    state = FrameworkState.getStateDetail();
                    // Only the part before the first '|' is matched: a detail of "A|B" is compared
                    // as "A".
                    String mccmnc = state.split("\\|")[0];
                    shouldRunTest = containsEntry(timesFilter, mccmnc);
                }
                // net filter only provided
                else if (!isTimeFilterProvided && isNetFilterProvided) {
                    state = FrameworkState.getStateDetail();
                    // The whole detail string, including any text after '|', must equal an entry.
                    shouldRunTest = containsEntry(networkFilters, state);
                }
                // both filters are provided
                else { // if (isTimeFilterProvided && isNetFilterProvided)

                    // check if this mccmnc is in the list
                    state = FrameworkState.getStateDetail();
                    String mccmnc = state.split("\\|")[0];
                    // A match on either list is enough. The second list is only checked when the
                    // first fails.
                    boolean timeFilterResult = containsEntry(timesFilter, mccmnc);

                    // if timesFilter is OK, then net filter not required
                    if (!timeFilterResult) {
                        // check for this wireless lan and mcc-mnc in the list of filters
                        String wacan = FrameworkState.getStateDetail();
                        boolean netFilterResult = containsEntry(networkFilters, wacan);
                        if (netFilterResult) {
                            shouldRunTest = true;
                        }
                    } else {
                        shouldRunTest = true;
                    }
                }
            }
        } catch (Exception e) {
            SdkLogController.logException(logTag, "Error during network ssid/mccmnc filtering.", e);
        }

        return shouldRunTest;

    }

    /**
     * Exact, case-sensitive membership; no trimming or pattern matching.
     */
    private static boolean containsEntry(ArrayList<String> filters, String value) {
        return filters.contains(value);

    }

    /**
     * Need to decide whether to execute either passive, response, or throughput test
     *
     * @param type      TagType enum to test against
     * @param ctx       Context
     * @param netParams test parameters
     * @return true means execute the test, false means stop test from running
     */
    static boolean shouldRunTest(final Context ctx, final TagType type, final TestParams netParams) {
        boolean shouldRunTest = false;
        // Stored last-test times and intervals are subtracted from this value directly, so they
        // must use the same unit.
        final long time = UtilityFunctions.millisToRoundedSeconds(System.currentTimeMillis());

        // A tag other than these three leaves the result false.
        switch (type) {
            case PassiveTAG:
                shouldRunTest = isPassiveDue(ctx, time);
                break;
            case ResponseTAG:
                shouldRunTest = isDueForTest(netParams, ctx, time, false);
                break;
            case ThroughputTAG:
                shouldRunTest = isDueForTest(netParams, ctx, time, true);
                break;
        }

        return shouldRunTest;
    }

    static boolean isDueForTest(TestParams netParams, Context ctx, long time, boolean isThroughput) {
        // The time check only runs when the network and location filters pass.
        return isTestAllowed(netParams) && isTimeDue(ctx, time, isThroughput);
    }

    /**
     * Have we built up a sufficient sample size to run an active test.
     *
     * @param ctx    Android Context
     * @param throut true if this is the throughput test, false if this is the server response test
     * @return true if we've waited to see enough passive samples to run test
     */
    static boolean advanceTestCounter(final Context ctx, final boolean throut) {
        // get the test delta from global settings based on test type
        int testCount;
        // The counter is incremented before the compare. With a delta of 5, stored values 0 to 3
        // become 1 to 4 and are saved; the fifth call reaches 5, resets to 0 and returns true. A
        // delta of 1 or less runs on every call.
        final int testDelta;

        if (throut) {
            testCount = PreferenceStore.getLocationThroughputTestCounter(ctx);
            testDelta = FrameworkState.getNetworkStats().locationThroughputTestDelta;
        } else {
            testCount = PreferenceStore.getLocationServerResponseTestCounter(ctx);
            testDelta = FrameworkState.getNetworkStats().locationServerResponseTestDelta;
        }

        boolean run;
        testCount++;
        // enough passive tests taken to do an active throughput or response test
        if (testCount >= testDelta) {
            // reset the counter each time we've done a throughput/response test
            resetTestCount(ctx, throut);
            run = true;
        }
        // not enough tests yet to take action
        else {
            // The count is only saved when no test runs; a run stores 0 instead.
            saveTestCount(ctx, testCount, throut);
            run = false;
        }
        return run;
    }

    private static void saveTestCount(Context context, final int count, final boolean throut) {
        if (throut) {
            PreferenceStore.setLocationThroughputTestCounter(context, count);
        } else {
            PreferenceStore.setLocationServerResponseTestCounter(context, count);
        }
    }

    private static void resetTestCount(Context context, final boolean throut) {
        if (throut) {
            PreferenceStore.setLocationThroughputTestCounter(context, 0);
        } else {
            PreferenceStore.setLocationServerResponseTestCounter(context, 0);
        }
    }

    protected static boolean isPassiveDue(Context ctx, long time) {
        final long offset = FrameworkState.getNetworkStats().minPassiveTestDelta;
        long timeSince;
        long last = getLastTestTime(ctx, TagType.PassiveTAG);

        timeSince = time - last;

        // A missing last time reads as 0, which gives a large gap, so the test counts as due. A
        // clock set backwards gives a negative gap, so it does not.
        return timeSince >= offset;
    }

    private static boolean isResponseDue(Context ctx, long time) {
        long timeSince;

        final long offset = FrameworkState.getNetworkStats().minResponseTestDelta;
        long last = getLastTestTime(ctx, TagType.ResponseTAG);

        timeSince = time - last;

        return timeSince >= offset;
    }

    private static boolean isThroughputDue(Context ctx, long time) {
        long timeSince;

        final long offset = FrameworkState.getNetworkStats().minThroughputTestDelta;
        long last = getLastTestTime(ctx, TagType.ThroughputTAG);

        timeSince = time - last;

        return timeSince >= offset;
    }

    /**
     * Is this test allowed to execute based on the passed config params, the network filters and the location filter.
     *
     * @param netParams The config parameters to test against
     * @return true if we are allowable to execute the test
     */
    protected static boolean isTestAllowed(TestParams netParams) {
        // Both the network filter and the location filter must pass.
        return passesNetworkFilter(netParams) &&
                UtilityFunctions.isLocationInFilter(FrameworkState.getNetworkStats().locationFilter, true, null);
    }

    protected static boolean isTimeDue(Context ctx, long time,
                                       boolean isThroughput) {
        return isThroughput ?
                isThroughputDue(ctx, time) :
                isResponseDue(ctx, time);
    }

    static boolean isPassiveWindowOpen(Context ctx, long time) {
        return isPassiveDue(ctx, time);
    }

    static long getLastTestTime(Context ctx, TagType type) {
        // An unlisted tag returns 0, which makes it look long overdue.
        long last = 0;
        switch (type) {
            case PassiveTAG:
                last = PreferenceStore.getPassiveTestCounter(ctx);
                break;
            case ResponseTAG:
                last = getLastResponseTestTime(ctx);
                break;
            case ThroughputTAG:
                last = getLastThroughputTestTime(ctx);
                break;
        }

        return last;
    }

    protected static long getLastThroughputTestTime(Context ctx) {
        long lastThroughputTestTime;
        String val = SdkPreferences.getPref(ctx,
                "TTQoS: LAST_THROUGHPUT_TEST_TIME");
        if (val != null) {
            // A missing key gives 0. A stored value that is not numeric throws
            // NumberFormatException to the caller.
            lastThroughputTestTime = Long.parseLong(val);
        } else {
            lastThroughputTestTime = 0;
        }
        return lastThroughputTestTime;
    }

    protected static long getLastResponseTestTime(Context ctx) {
        long lastServerResponseTestTime;
        String val = SdkPreferences.getPref(ctx,
                "TTQoS: LAST_SERVER_RESPONSE_TEST_TIME");
        if (val != null) {
            lastServerResponseTestTime = Long.parseLong(val);
        } else {
            lastServerResponseTestTime = 0;
        }
        return lastServerResponseTestTime;
    }

}

package com.pritavex.sdk.framework;

/**
 * Location configuration
 */
class LocationConfig {

    /**
     * Short location trigger delay.
     */
    static final long LOCATION_TRIGGER_SHORT_DELAY = 5;
    /**
     * Long location trigger delay.
     */
    static final long LOCATION_TRIGGER_LONG_DELAY = 10L;
    /**
     * Location Trigger Delta.
     */
    private static final String LOCATION_SERVER_RESPONSE_TEST_DELTA_KEY =
            "TNAT_SDK_LocationConfiguration.getLocationServerResponseTestDelta()";
    private static final String LOCATION_THROUGHPUT_TEST_DELTA_KEY =
            "TNAT_SDK_LocationConfiguration.getLocationThroughputTestDelta()";
    /**
     * Location Update Interval
     */
    private static final String LOCATION_UPDATE_TIME_KEY =
            "TNAT_SDK_LocationConfiguration.getLocationUpdateTime()";
    /**
     * Location Passive Update Interval
     */
    private static final String LOCATION_PASSIVE_UPDATE_TIME_KEY =
            "TNAT_SDK_LocationConfiguration.getLocationPassiveUpdateTime";
    /**
     * Location maximum age in seconds before refresh
     */
    private static final String LOCATION_CACHE_SECONDS_KEY =
            "l3";
    /**
     * Location Update Distance
     */
    private static final String LOCATION_UPDATE_DISTANCE_KEY =
            "TNAT_SDK_LocationConfiguration.getLocationUpdateDistance()";
    /**
     * Location Type
     */
    private static final String LOCATION_TYPE_KEY =
            "TNAT_SDK_LocationConfiguration.getLocationType()";

    /**
     * Update Distance
     *
     * @param value distance
     */
    static void setLocationUpdateDistance(int value) {
        // Each setter and getter pair shares one key string, which is the stored preference name.
        // Changing a key's text loses values already saved under the old text.
        PreferenceStore.setIntPref(FrameworkState.getContext(), LOCATION_UPDATE_DISTANCE_KEY,
                value);
    }

    /**
     * Get Update Distance
     */
    static int getLocationUpdateDistance() {
        return PreferenceStore.getIntPrefOrDefault(FrameworkState.getContext(),
                LOCATION_UPDATE_DISTANCE_KEY, 30); // SDK Default = 30
    }

    /**
     * Update Time
     *
     * @param value time
     */
    protected static void setLocationUpdateTime(int value) {
        PreferenceStore.setIntPref(FrameworkState.getContext(), LOCATION_UPDATE_TIME_KEY,
                value);
    }

    /**
     * Get Update Time
     */
    protected static int getLocationUpdateTime() {
        return PreferenceStore.getIntPrefOrDefault(FrameworkState.getContext(),
                LOCATION_UPDATE_TIME_KEY, 20); // SDK Default = 20
    }

    /**
     * Passive Update Time
     *
     * @param value time
     */
    protected static void setLocationPassiveUpdateTime(int value) {
        // This key's text lacks the "()" the others carry. It must stay exactly as written to keep
        // matching stored values.
        PreferenceStore.setIntPref(FrameworkState.getContext(),
                LOCATION_PASSIVE_UPDATE_TIME_KEY, value);
    }

    /**
     * Get Passive Update Time
     */
    protected static int getLocationPassiveUpdateTime() {
        return PreferenceStore.getIntPrefOrDefault(FrameworkState.getContext(),
                LOCATION_PASSIVE_UPDATE_TIME_KEY, 10); // SDK Default = 10
    }

    /**
     * Cache Time Limit
     *
     * @param value seconds
     */
    protected static void setLocationCacheSeconds(int value) {
        PreferenceStore.setIntPref(FrameworkState.getContext(),
                LOCATION_CACHE_SECONDS_KEY, value);
    }

    /**
     * Get Cache Time Limit
     */
    protected static int getLocationCacheSeconds() {
        // When nothing is saved, 15 * 60 = 900 seconds is returned.
        return PreferenceStore.getIntPrefOrDefault(FrameworkState.getContext(),
                LOCATION_CACHE_SECONDS_KEY, 15 * 60);
    }

    /**
     * Location Trigger Delta
     *
     * @param value value
     */
    static void setLocationServerResponseTestDelta(int value) {
        PreferenceStore.setIntPref(FrameworkState.getContext(),
                LOCATION_SERVER_RESPONSE_TEST_DELTA_KEY, value);
    }

    /**
     * Throughput Test Delta Trigger
     *
     * @param value value
     */
    static void setLocationThroughputTestDelta(int value) {
        PreferenceStore.setIntPref(FrameworkState.getContext(),
                LOCATION_THROUGHPUT_TEST_DELTA_KEY, value);
    }

    /**
     * Get Location Trigger Delta
     *
     * @return default delta
     */
    static int getLocationServerResponseTestDelta() {
        // Server response and throughput deltas use separate keys. Setting one leaves the other at
        // its own value or its default of 1.
        return PreferenceStore.getIntPrefOrDefault(FrameworkState.getContext(),
                LOCATION_SERVER_RESPONSE_TEST_DELTA_KEY, 1); // SDK Default = 1
    }

    /**
     * Get Throughput Trigger Delta
     *
     * @return default delta
     */
    static int getLocationThroughputTestDelta() {
        return PreferenceStore.getIntPrefOrDefault(FrameworkState.getContext(),
                LOCATION_THROUGHPUT_TEST_DELTA_KEY, 1); // SDK Default = 1
    }

    /**
     * Set the location type.
     *
     * @param value location type value
     */
    static void setLocationType(int value) {
        PreferenceStore.setIntPref(FrameworkState.getContext(), LOCATION_TYPE_KEY, value);
    }

    static LocationPriority getLocationType() {
        // The stored int is mapped through LocationPriority.fromValue. With nothing saved,
        // QosKeys.LOCATION_TYPE's value is used instead.
        return LocationPriority.fromValue(PreferenceStore.getIntPrefOrDefault(
                FrameworkState.getContext(), LOCATION_TYPE_KEY,
                QosKeys.LOCATION_TYPE.getValue()));
    }

    /**
     * Get the location short delay.
     *
     * @return delay
     */
    static long getLocationShortDelay() {
        // These delays are constants, not preferences, and no setter exists for them.
        return LOCATION_TRIGGER_SHORT_DELAY;
    }

    /**
     * Get the location long delay.
     *
     * @return delay
     */
    static long getLocationLongDelay() {
        return LOCATION_TRIGGER_LONG_DELAY;
    }
}

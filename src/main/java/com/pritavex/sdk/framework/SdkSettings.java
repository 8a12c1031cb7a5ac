package com.pritavex.sdk.framework;

/**
 * Represents the SDK system configuration within the SDK Framework.
 */
class SdkSettings {

    /**
     * Stores the soft file size limitation.
     *
     * @param softFileSizeLimitation the soft file size limitation to store.
     */
    static void setSoftFileSizeLimitation(long softFileSizeLimitation) {
        // The key is the text of a getter name, not a field name. The setter and getter must keep
        // the same literal, or stored values stop being found.
        PreferenceStore.setLongPref(FrameworkState.getContext(),
                "TNAT_SDK_SystemConfiguration.getSoftFileSizeLimitation()",
                softFileSizeLimitation);
    }

    /**
     * Returns the stored soft file size limitation.
     *
     * @return the soft file size limitation, 5242880 if none is stored.
     */
    static long getSoftFileSizeLimitation() {
        // 5242880 is returned only while nothing has been stored under this key.
        return PreferenceStore.getLongPrefOrDefault(FrameworkState.getContext(),
                "TNAT_SDK_SystemConfiguration.getSoftFileSizeLimitation()",
                5242880L);
    }

    /**
     * Stores the hard file size limitation.
     *
     * @param hardFileSizeLimitation the hard file size limitation to store.
     */
    static void setHardFileSizeLimitation(long hardFileSizeLimitation) {
        // Shares its key with getHardFileSizeLimitation(). Nothing here checks the value against
        // the soft limitation.
        PreferenceStore.setLongPref(FrameworkState.getContext(),
                "TNAT_SDK_SystemConfiguration.getHardFileSizeLimitation()",
                hardFileSizeLimitation);
    }

    /**
     * Returns the stored hard file size limitation.
     *
     * @return the hard file size limitation, 8388608 if none is stored.
     */
    static long getHardFileSizeLimitation() {
        // 8388608 is returned only while nothing has been stored under this key.
        return PreferenceStore.getLongPrefOrDefault(FrameworkState.getContext(),
                "TNAT_SDK_SystemConfiguration.getHardFileSizeLimitation()",
                8388608L);
    }

    /**
     * Returns the SDK version.
     *
     * @return a String containing the current SDK version
     */
    static String getSdkVersion() {
        return SDK_VERSION;
    }

    /**
     * Returns the target API level.
     *
     * @return the target API level
     */
    static int getTargetApiLevel() {
        return TARGET_API_LEVEL;
    }

    /**
     * Returns the minimum API level.
     *
     * @return the minimum API level
     */
    static int getMinApiLevel() {
        return MIN_API_LEVEL;
    }

    /**
     * Returns the permissions the SDK requires.
     *
     * @return the permissions the SDK requires
     */
    static String[] getRequiredPermissions() {
        return REQUIRED_PERMISSIONS;
    }

    /**
     * Sdk Constants.
     */
    private static final String SDK_VERSION = "4.7.59";

    private static final int MIN_API_LEVEL = 9;

    private static final int TARGET_API_LEVEL = 15;

    /**
     * Callers receive this array itself, not a copy, so every caller sees the same instance.
     */
    private static String[] REQUIRED_PERMISSIONS = { "android.permission.ACCESS_NETWORK_STATE", //
            "android.permission.INTERNET", //
            "android.permission-group.LOCATION" };
}

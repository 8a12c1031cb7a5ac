/*
 * Saves the settings for automatic collection as key-value preferences and reads them back, with a
 * fallback default when a key has never been written. Nearly every setting is a static setter and
 * getter pair that pass the same key string to PreferenceStore, so the two strings in a pair must
 * be edited together or reads will stop seeing writes. The class caches nothing; each call goes
 * through FrameworkState.getContext() to the store. Consent is kept as an enum ordinal, and
 * turning dynamic configuration on asks ConfigurationContainer for a refresh before the new flag
 * is saved.
 */
package com.pritavex.sdk.framework;

import android.content.Context;

import java.util.ArrayList;

/**
 * This is an internal class which stores user set preferences for automatic
 * collection.
 */
class AutomationSettings {
    /**
     * Stored by ordinal, not by name, so the constants must keep their order and any new one goes
     * at the end; moving one would make integers already stored decode to a different state.
     */
    enum ConsentState {
        // how they work:
        // 1. UNKNOWN is the default
        // 2. NO is stored when consent is denied
        // 3. YES is stored when consent is given

        UNKNOWN,
        /**
         * Stored as ordinal 1.
         */
        NO,
        /**
         * Stored as ordinal 2; getCollectionConsent decodes 2 back to this constant.
         */
        YES
    }

    /**
     * Fixed constant helper; each call returns 0 without touching the preference store.
     */
    static int getDefaultZero() {
        return 0;
    }

    /**
     * Returns the literal 120 on every call; like its neighbours it has no stored counterpart.
     */
    static int getDefaultOneTwenty() {
        return 120;
    }

    /**
     * Returns the literal 30 on every call.
     */
    static int getDefaultThirty() {
        return 30;
    }

    /**
     * Writes the flag under the same key that isPeriodicThroughputTestEnabled reads.
     */
    static void setPeriodicThroughputTestEnabled(boolean shouldEnable) {
        PreferenceStore.setBooleanPref(FrameworkState.getContext(), "TNAT_SDK_AutomationConfiguration.isPeriodicThroughputTestEnabled()", shouldEnable);
    }

    /**
     * Defaults to true, so periodic throughput tests count as enabled until false is stored.
     */
    static boolean isPeriodicThroughputTestEnabled() {
        return PreferenceStore.getBooleanPrefOrDefault(FrameworkState.getContext(), "TNAT_SDK_AutomationConfiguration.isPeriodicThroughputTestEnabled()", true);
    }

    /**
     * No range check is made here; any int, including zero or a negative, is stored as given.
     */
    static void setPeriodicThroughputFrequency(int frequency) {
        PreferenceStore.setIntPref(FrameworkState.getContext(), "TNAT_SDK_AutomationConfiguration.getPeriodicThroughputFrequency()", frequency);
    }

    /**
     * Falls back to 300 when no frequency has been stored.
     */
    static int getPeriodicThroughputFrequency() {
        return PreferenceStore.getIntPrefOrDefault(FrameworkState.getContext(), "TNAT_SDK_AutomationConfiguration.getPeriodicThroughputFrequency()", 300);
    }

    /**
     * Shares its key with isPeriodicServerResponseTestEnabled.
     */
    static void setPeriodicServerResponseTestEnabled(boolean shouldEnable) {
        PreferenceStore.setBooleanPref(FrameworkState.getContext(), "TNAT_SDK_AutomationConfiguration.isPeriodicServerResponseTestEnabled()", shouldEnable);
    }

    /**
     * Defaults to true when nothing is stored.
     */
    static boolean isPeriodicServerResponseTestEnabled() {
        return PreferenceStore.getBooleanPrefOrDefault(FrameworkState.getContext(), "TNAT_SDK_AutomationConfiguration.isPeriodicServerResponseTestEnabled()", true);
    }

    /**
     * Stored unchecked, like the throughput frequency.
     */
    static void setServerResponseTestFrequency(int frequency) {
        PreferenceStore.setIntPref(FrameworkState.getContext(), "TNAT_SDK_AutomationConfiguration.getServerResponseTestFrequency()", frequency);
    }

    /**
     * Falls back to 60 when nothing is stored.
     */
    static int getServerResponseTestFrequency() {
        return PreferenceStore.getIntPrefOrDefault(FrameworkState.getContext(), "TNAT_SDK_AutomationConfiguration.getServerResponseTestFrequency()", 60);
    }

    /**
     * Shares its key with isPeriodicExportEnabled.
     */
    static void setPeriodicExportEnabled(boolean shouldEnable) {
        PreferenceStore.setBooleanPref(FrameworkState.getContext(), "TNAT_SDK_AutomationConfiguration.isPeriodicExportEnabled()", shouldEnable);
    }

    /**
     * Defaults to true, so periodic export is on until it is turned off.
     */
    static boolean isPeriodicExportEnabled() {
        return PreferenceStore.getBooleanPrefOrDefault(FrameworkState.getContext(), "TNAT_SDK_AutomationConfiguration.isPeriodicExportEnabled()", true);
    }

    /**
     * The value is taken as minutes and stored unchanged, with no bounds check.
     */
    static void setPeriodicExportTimerFrequency(int minutes) {
        PreferenceStore.setIntPref(FrameworkState.getContext(), "TNAT_SDK_AutomationConfiguration.getPeriodicExportTimerFrequency()", minutes);
    }

    /**
     * Defaults to 1440 minutes, which is one day.
     */
    static int getPeriodicExportTimerFrequency() {
        return PreferenceStore.getIntPrefOrDefault(FrameworkState.getContext(), "TNAT_SDK_AutomationConfiguration.getPeriodicExportTimerFrequency()", 1440);
    }

    /**
     * Same key as isExportingOnCellular.
     */
    static void setExportingOnCellular(boolean shouldExport) {
        PreferenceStore.setBooleanPref(FrameworkState.getContext(), "TNAT_SDK_AutomationConfiguration.isExportingOnCellular()", shouldExport);
    }

    /**
     * With nothing stored, the answer comes from QosKeys.defaultExportOnCellular rather than a
     * literal here.
     */
    static boolean isExportingOnCellular() {
        return PreferenceStore.getBooleanPrefOrDefault(FrameworkState.getContext(), "TNAT_SDK_AutomationConfiguration.isExportingOnCellular()", QosKeys.defaultExportOnCellular);
    }

    static void setExportingOnWifi(Boolean shouldExport) {
        PreferenceStore.setBooleanPref(FrameworkState.getContext(), "TNAT_SDK_AutomationConfiguration.isExportingOnWifi()", shouldExport);
    }

    /**
     * The default comes from QosKeys.defaultExportOnWifi.
     */
    static boolean isExportingOnWifi() {
        return PreferenceStore.getBooleanPrefOrDefault(FrameworkState.getContext(), "TNAT_SDK_AutomationConfiguration.isExportingOnWifi()", QosKeys.defaultExportOnWifi);
    }

    /**
     * Same key as isExportingLogsWithData.
     */
    static void setExportingLogsWithData(Boolean shouldExport) {
        PreferenceStore.setBooleanPref(FrameworkState.getContext(), "TNAT_SDK_AutomationConfiguration.isExportingLogsWithData()", shouldExport);
    }

    static boolean isExportingLogsWithData() {
        // The default comes from QosKeys.defaultExportLogsWithData.
        return PreferenceStore.getBooleanPrefOrDefault(FrameworkState.getContext(), "TNAT_SDK_AutomationConfiguration.isExportingLogsWithData()", QosKeys.defaultExportLogsWithData);
    }

    /**
     * Same key as isCollectingAppDataUsage.
     */
    static void setCollectingAppDataUsage(boolean collectingData) {
        PreferenceStore.setBooleanPref(FrameworkState.getContext(), "TNAT_SDK_AutomationConfiguration.isCollectingAppDataUsage()", collectingData);
    }

    static boolean isCollectingAppDataUsage() {
        return PreferenceStore.getBooleanPrefOrDefault(FrameworkState.getContext(), "TNAT_SDK_AutomationConfiguration.isCollectingAppDataUsage()", QosKeys.defaultCollectAppDataUsage);
    }

    static ConsentState getCollectionConsent() {
        // Uses UNKNOWN's ordinal 0 as the default, so before any consent is stored this reports
        // UNKNOWN.
        int ordinal = PreferenceStore.getIntPrefOrDefault(FrameworkState.getContext(), "TNAT_SDK_AutomationConfiguration.wasCollectionConsentGiven", ConsentState.UNKNOWN.ordinal());

        // Indexes the enum by the stored number; only 0, 1 or 2 decode, and any other stored int
        // makes the array lookup throw ArrayIndexOutOfBoundsException.
        return ConsentState.values()[ordinal];
    }

    /**
     * Stores the given consent and returns the stored consent state.
     */
    static ConsentState setCollectionConsent(Context c, boolean consent) {
        // set ordinal in the enum based on consent (a boolean)
        ConsentState consentState = consent ? ConsentState.YES : ConsentState.NO;

        // Writes through the caller's Context, while the getter reads through
        // FrameworkState.getContext(). Example: consent false maps to NO and stores ordinal 1,
        // which the getter later decodes back to NO.
        PreferenceStore.setIntPref(c, "TNAT_SDK_AutomationConfiguration.wasCollectionConsentGiven",
                consentState.ordinal());

        // Runs after the preference write, so the consent is already stored when the connectivity
        // receiver is told; it gets the raw boolean, not the enum.
        ConnectivityReceiver.setForceUpload(consent);

        // Returns the state just derived, not a fresh read from storage.
        return consentState;
    }

    /**
     * @return The maximum number of applications to track
     */
    static int getNumberOfApplicationsToTrack() {
        // With no maximum stored, QosKeys.defaultNumberOfAppsToTrack is returned.
        return PreferenceStore.getIntPrefOrDefault(FrameworkState.getContext(),
                "TNAT_SDK_AutomationConfiguration.getNumberOfApplicationsToTrack()",
                QosKeys.defaultNumberOfAppsToTrack);
    }

    /**
     * @param max The maximum number of applications to track
     */
    static void setNumberOfApplicationsToTrack(int max) {
        // Stored unchanged; nothing here rejects zero or negative counts.
        PreferenceStore.setIntPref(FrameworkState.getContext(),
                "TNAT_SDK_AutomationConfiguration.getNumberOfApplicationsToTrack()",
                max);
    }

    /**
     * Will system applications be included
     */
    static boolean isIncludeSystemApps() {
        // The default comes from QosKeys.defaultIncludeSystemApps.
        return PreferenceStore.getBooleanPrefOrDefault(FrameworkState.getContext(),
                "TNAT_SDK_AutomationConfiguration.includeSystemApps()",
                QosKeys.defaultIncludeSystemApps);
    }

    /**
     * @param include Should system applications be included
     */
    static void setIncludeSystemApps(boolean include) {
        // Same key as isIncludeSystemApps.
        PreferenceStore.setBooleanPref(FrameworkState.getContext(),
                "TNAT_SDK_AutomationConfiguration.includeSystemApps()",
                include);
    }

    /**
     * @return List of allowed system packages
     */
    static ArrayList<String> getSystemAppsToInclude() {
        // Returns the stored list, or QosKeys.defaultSystemAppsToInclude when none is stored.
        return PreferenceStore.getStringListPref(FrameworkState.getContext(),
                "TNAT_SDK_AutomationConfiguration.getListofSystemAppsToInclude()",
                QosKeys.defaultSystemAppsToInclude);
    }

    /**
     * @param systemPackagesList List of allowed system packages
     */
    static void setSystemAppsToInclude(ArrayList<String> systemPackagesList) {
        // Uses the same key string as getSystemAppsToInclude.
        PreferenceStore.setStringListPref(FrameworkState.getContext(),
                "TNAT_SDK_AutomationConfiguration.getListofSystemAppsToInclude()",
                systemPackagesList);
    }

    /**
     * @param collecting Should wifi scans be collected
     */
    static void setCollectingWifiScans(boolean collecting) {
        PreferenceStore.setBooleanPref(FrameworkState.getContext(), "TNAT_SDK_AutomationConfiguration.isCollectingWifiScans()", collecting);
    }

    /**
     * @return Should Wifi scans be collected
     */
    static boolean isCollectingWifiScans() {
        // Defaults to false, so Wifi scans stay off until enabled.
        return PreferenceStore.getBooleanPrefOrDefault(FrameworkState.getContext(), "TNAT_SDK_AutomationConfiguration.isCollectingWifiScans()", false);
    }

    /**
     * @param shouldEnable
     *            if the customer wants to enable remote server configurability
     */
    static void setDynamicConfigurationEnabled(boolean shouldEnable) {
        // Does nothing when the stored value already matches, so repeated calls with the same flag
        // neither refresh nor rewrite. Example: with false stored, a call with true refreshes and
        // then stores true; a second call with true returns at once.
        if (isDynamicConfigurationEnabled() != shouldEnable) {
            if (shouldEnable) {
                // The refresh is requested before the flag is stored, so while it runs
                // isDynamicConfigurationEnabled still returns false; disabling skips the refresh
                // entirely.
                ConfigurationContainer.refreshConfigurationIfNeeded(FrameworkState.getContext(), true, false, false);
            }

            storeDynamicConfigurationEnabled(shouldEnable);
        }
    }

    /**
     * Saves the dynamic configuration enabled state to SharedPreferences
     *
     * @param shouldEnable the state to save
     */
    private static void storeDynamicConfigurationEnabled(boolean shouldEnable) {
        PreferenceStore.setBooleanPref(FrameworkState.getContext(),
                "TNAT_SDK_AutomationConfiguration.isDynamicConfigurationEnabled()",
                shouldEnable);
    }

    /**
     * 
     * retrieves the dynamic config enabled state
     * 
     * @return returns TRUE if enabled, FALSE if disabled
     */

    static boolean isDynamicConfigurationEnabled() {
        // The default comes from QosKeys.defaultDynamicConfigurationEnabled, and
        // setDynamicConfigurationEnabled compares against this result, so a default value counts
        // as the current state.
        return PreferenceStore.getBooleanPrefOrDefault(FrameworkState.getContext(),
                "TNAT_SDK_AutomationConfiguration.isDynamicConfigurationEnabled()",
                QosKeys.defaultDynamicConfigurationEnabled);
    }

    /**
     * @param shouldEnable
     *            if the customer wants to enable passive mode
     */
    static void setPassiveModeEnabled(boolean shouldEnable) {
        // Same key as isPassiveModeEnabled.
        PreferenceStore.setBooleanPref(FrameworkState.getContext(),
                "TNAT_SDK_AutomationConfiguration.isPassiveModeEnabled()",
                shouldEnable);
    }

    static boolean isPassiveModeEnabled() {
        // The default comes from QosKeys.defaultPassiveModeEnabled.
        return PreferenceStore.getBooleanPrefOrDefault(FrameworkState.getContext(),
                "TNAT_SDK_AutomationConfiguration.isPassiveModeEnabled()",
                QosKeys.defaultPassiveModeEnabled);
    }

    static void setQoSTestOnLocationChange(boolean shouldEnable) {
        PreferenceStore.setBooleanPref(FrameworkState.getContext(),
                "TNAT_SDK_AutomationConfiguration.isQoSTestOnLocationChange()",
                shouldEnable);
    }

    static boolean isQoSTestOnLocationChange() {
        // The default comes from QosKeys.defaultQoSTestOnLocationChange.
        return PreferenceStore.getBooleanPrefOrDefault(FrameworkState.getContext(),
                "TNAT_SDK_AutomationConfiguration.isQoSTestOnLocationChange()",
                QosKeys.defaultQoSTestOnLocationChange);
    }

    /**
     * @param shouldEnable
     *            if the customer wants to enable QoS tests on connectivity change
     */
    static void setQoSTestOnConnectivityChangeEnabled(boolean shouldEnable) {
        // Same key as isQoSTestOnConnectivityChangeEnabled.
        PreferenceStore.setBooleanPref(FrameworkState.getContext(),
                "TNAT_SDK_AutomationConfiguration.isQoSTestOnConnectivityChangeEnabled()",
                shouldEnable);
    }

    static boolean isQoSTestOnConnectivityChangeEnabled() {
        // Defaults to true as a literal, unlike the location-change flag whose default comes from
        // QosKeys.
        return PreferenceStore.getBooleanPrefOrDefault(FrameworkState.getContext(),
                "TNAT_SDK_AutomationConfiguration.isQoSTestOnConnectivityChangeEnabled()",
                true);
    }

    /**
     * Same key as isServerResponseTestOverCellularEnabled.
     */
    static void setServerResponseTestOverCellularEnabled(boolean shouldEnable) {
        PreferenceStore.setBooleanPref(FrameworkState.getContext(),
                "TNAT_SDK_AutomationConfiguration.isServerResponseTestOverCellularEnabled()",
                shouldEnable);
    }

    static boolean isServerResponseTestOverCellularEnabled() {
        // Defaults to true when nothing is stored.
        return PreferenceStore.getBooleanPrefOrDefault(FrameworkState.getContext(),
                "TNAT_SDK_AutomationConfiguration.isServerResponseTestOverCellularEnabled()",
                true);
    }

    /**
     * Same key as isThroughputOverCellularEnabled.
     */
    static void setThroughputOverCellularEnabled(boolean shouldEnable) {
        PreferenceStore.setBooleanPref(FrameworkState.getContext(),
                "TNAT_SDK_AutomationConfiguration.isThroughputOverCellularEnabled()",
                shouldEnable);
    }

    static boolean isThroughputOverCellularEnabled() {
        // Defaults to false, so throughput over cellular stays off until true is stored.
        return PreferenceStore.getBooleanPrefOrDefault(FrameworkState.getContext(),
                "TNAT_SDK_AutomationConfiguration.isThroughputOverCellularEnabled()",
                false);
    }

    /**
     * Same key as isThroughputOverWifiEnabled.
     */
    static void setThroughputOverWifiEnabled(boolean shouldEnable) {
        PreferenceStore.setBooleanPref(FrameworkState.getContext(),
                "TNAT_SDK_AutomationConfiguration.isThroughputOverWifiEnabled()",
                shouldEnable);
    }

    static boolean isThroughputOverWifiEnabled() {
        // Also defaults to false.
        return PreferenceStore.getBooleanPrefOrDefault(FrameworkState.getContext(),
                "TNAT_SDK_AutomationConfiguration.isThroughputOverWifiEnabled()",
                false);
    }

    /**
     * Same key as isServerResponseTestOverWifiEnabled.
     */
    static void setServerResponseTestOverWifiEnabled(boolean shouldEnable) {
        PreferenceStore.setBooleanPref(FrameworkState.getContext(),
                "TNAT_SDK_AutomationConfiguration.isServerResponseTestOverWifiEnabled()",
                shouldEnable);
    }

    static boolean isServerResponseTestOverWifiEnabled() {
        // Defaults to false, the opposite of the cellular server response default.
        return PreferenceStore.getBooleanPrefOrDefault(FrameworkState.getContext(),
                "TNAT_SDK_AutomationConfiguration.isServerResponseTestOverWifiEnabled()",
                false);
    }

    /**
     * Stored as a long, in milliseconds by the parameter name, with no range check.
     */
    static void setMinPassiveTestDelta(long timeMs) {
        PreferenceStore.setLongPref(FrameworkState.getContext(),
                "TNAT_SDK_AutomationConfiguration.getMinPassiveTestDelta()",
                timeMs);
    }

    static long getMinPassiveTestDelta() {
        // The default comes from QosKeys.defaultMinPassiveTestDelta.
        return PreferenceStore.getLongPrefOrDefault(FrameworkState.getContext(),
                "TNAT_SDK_AutomationConfiguration.getMinPassiveTestDelta()",
                QosKeys.defaultMinPassiveTestDelta);
    }

    /**
     * Same key as getMinResponseTestDelta.
     */
    static void setMinResponseTestDelta(long timeMs) {
        PreferenceStore.setLongPref(FrameworkState.getContext(),
                "TNAT_SDK_AutomationConfiguration.getMinResponseTestDelta()",
                timeMs);
    }

    static long getMinResponseTestDelta() {
        // The default comes from QosKeys.defaultMinResponseTestDelta.
        return PreferenceStore.getLongPrefOrDefault(FrameworkState.getContext(),
                "TNAT_SDK_AutomationConfiguration.getMinResponseTestDelta()",
                QosKeys.defaultMinResponseTestDelta);
    }

    /**
     * Same key as getMinThroughputTestDelta.
     */
    static void setMinThroughputTestDelta(long timeMs) {
        PreferenceStore.setLongPref(FrameworkState.getContext(),
                "TNAT_SDK_AutomationConfiguration.getMinThroughputTestDelta()",
                timeMs);
    }

    static long getMinThroughputTestDelta() {
        // The default comes from QosKeys.defaultMinThroughputTestDelta.
        return PreferenceStore.getLongPrefOrDefault(FrameworkState.getContext(),
                "TNAT_SDK_AutomationConfiguration.getMinThroughputTestDelta()",
                QosKeys.defaultMinThroughputTestDelta);
    }

    /**
     * Stores the list under the key getSSIDTestFilter reads; this class neither validates nor
     * copies it.
     */
    static void setSSIDTestFilter(ArrayList<String> list) {
        PreferenceStore.setStringListPref(FrameworkState.getContext(),
                "TNAT_SDK_AutomationConfiguration.getSSIDTestFilter()",
                list);
    }

    static ArrayList<String> getSSIDTestFilter() {
        // Returns QosKeys.defaultSSIDTestFilter when no list is stored.
        return PreferenceStore.getStringListPref(FrameworkState.getContext(),
                "TNAT_SDK_AutomationConfiguration.getSSIDTestFilter()",
                QosKeys.defaultSSIDTestFilter);
    }

    /**
     * Same key as getMCCMNCTestFilter.
     */
    static void setMCCMNCTestFilter(ArrayList<String> list) {
        PreferenceStore.setStringListPref(FrameworkState.getContext(),
                "TNAT_SDK_AutomationConfiguration.getMCCMNCTestFilter()",
                list);
    }

    static ArrayList<String> getMCCMNCTestFilter() {
        // Returns QosKeys.defaultMCCMNCTestFilter when no list is stored.
        return PreferenceStore.getStringListPref(FrameworkState.getContext(),
                "TNAT_SDK_AutomationConfiguration.getMCCMNCTestFilter()",
                QosKeys.defaultMCCMNCTestFilter);
    }

    /**
     * Same key as getMCCCountryTestFilter.
     */
    static void setMCCCountryTestFilter(ArrayList<String> list) {
        PreferenceStore.setStringListPref(FrameworkState.getContext(),
                "TNAT_SDK_AutomationConfiguration.getMCCCountryTestFilter()",
                list);
    }

    static ArrayList<String> getMCCCountryTestFilter() {
        // Returns QosKeys.defaultMCCCountryTestFilter when no list is stored.
        return PreferenceStore.getStringListPref(FrameworkState.getContext(),
                "TNAT_SDK_AutomationConfiguration.getMCCCountryTestFilter()",
                QosKeys.defaultMCCCountryTestFilter);
    }

    static void setLocationFilter(ArrayList<Double[]> list) {
        // Each element is a Double array, stored through the double-list methods of
        // PreferenceStore rather than the string-list ones.
        PreferenceStore.setDoubleListPref(FrameworkState.getContext(),
                "TNAT_SDK_AutomationConfiguration.getLocationFilter()",
                list);
    }

    static ArrayList<Double[]> getLocationFilter() {
        // Returns QosKeys.defaultLocationFilter when no list is stored.
        return PreferenceStore.getDoubleListPref(FrameworkState.getContext(),
                "TNAT_SDK_AutomationConfiguration.getLocationFilter()",
                QosKeys.defaultLocationFilter);
    }
}

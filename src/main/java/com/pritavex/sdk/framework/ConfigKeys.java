/*
 * Holds the lookup text for the SDK's configuration settings as string constants, grouped by area:
 * app data collection, periodic tests, export, test parameters, server URLs, network and location
 * filters, passive mode, location updates and file size limits. Each constant's value is the exact
 * key text, so renaming a constant is harmless, while editing its string changes which stored
 * entry the key matches.
 */
package com.pritavex.sdk.framework;

/**
 * Every member is a static final string with no logic, so the class only supplies shared names to
 * the rest of the package.
 */
class ConfigKeys {
    // Various keys used for the config file.
    static final String collectingAppDataUsageKey = "TNAT_SDK_AutomationConfiguration.isCollectingAppDataUsage()"; //$NON-NLS-1$
    /**
     * Unlike most keys, this text has no trailing parentheses; keys must match character for
     * character, so the pattern must not be normalized.
     */
    static final String collectionConsentGivenKey = "TNAT_SDK_AutomationConfiguration.wasCollectionConsentGiven"; //$NON-NLS-1$
    static final String numberOfAppsToTrackKey = "TNAT_SDK_AutomationConfiguration.getNumberOfApplicationsToTrack()"; //$NON-NLS-1$
    static final String includeSystemAppsKey = "TNAT_SDK_AutomationConfiguration.includeSystemApps()"; //$NON-NLS-1$
    static final String systemAppsToIncludeKey = "TNAT_SDK_AutomationConfiguration.getListofSystemAppsToInclude()"; //$NON-NLS-1$

    /**
     * The frequency and enabled keys for each periodic test are separate entries, so one can be
     * read without the other.
     */
    static final String periodicThroughputFrequencyKey = "TNAT_SDK_AutomationConfiguration.getPeriodicThroughputFrequency()"; //$NON-NLS-1$
    static final String periodicThroughputTestEnabledKey = "TNAT_SDK_AutomationConfiguration.isPeriodicThroughputTestEnabled()"; //$NON-NLS-1$
    static final String serverResponseTestFrequencyKey = "TNAT_SDK_AutomationConfiguration.getServerResponseTestFrequency()"; //$NON-NLS-1$
    static final String periodicServerResponseTestEnabledKey = "TNAT_SDK_AutomationConfiguration.isPeriodicServerResponseTestEnabled()"; //$NON-NLS-1$
    static final String dynamicConfigurationEnabledKey = "TNAT_SDK_AutomationConfiguration.isDynamicConfigurationEnabled()"; //$NON-NLS-1$

    /**
     * The key text says getPeriodicExportTimerFrequency while the constant name drops the word
     * Timer; the string is what counts.
     */
    static final String periodicExportFrequencyKey = "TNAT_SDK_AutomationConfiguration.getPeriodicExportTimerFrequency()"; //$NON-NLS-1$
    static final String periodicExportEnabledKey = "TNAT_SDK_AutomationConfiguration.isPeriodicExportEnabled()"; //$NON-NLS-1$
    static final String exportingOnCellularKey = "TNAT_SDK_AutomationConfiguration.isExportingOnCellular()"; //$NON-NLS-1$
    static final String exportingOnWifiKey = "TNAT_SDK_AutomationConfiguration.isExportingOnWifi()"; //$NON-NLS-1$

    static final String serverResponseTestOverCellularKey = "TNAT_SDK_AutomationConfiguration.isServerResponseTestOverCellularEnabled()"; //$NON-NLS-1$
    /**
     * These five keys use the TTQoSSDK prefix, not the automation-configuration prefix, so they
     * form a separate group of key text.
     */
    static final String serverResponseTestPacketSizeKey = "TTQoSSDK.getServerResponseTestPacketSize()"; //$NON-NLS-1$
    static final String serverResponseTestTimeOutKey = "TTQoSSDK.getServerResponseTestTimeOut()"; //$NON-NLS-1$
    static final String serverResponseTestDelayKey = "TTQoSSDK.getServerResponseTestDelayBetweenPackets()"; //$NON-NLS-1$
    static final String throughputTestDownloadTimeOutKey = "TTQoSSDK.getThroughputTestDownloadTimeOut()"; //$NON-NLS-1$
    static final String throughputTestUploadTimeOutKey = "TTQoSSDK.getThroughputTestUploadTimeOut()"; //$NON-NLS-1$

    /**
     * Plain short key text with no class-style prefix, unlike the keys above.
     */
    static final String serverResponseUrlKey = "ServerResponseURL"; //$NON-NLS-1$
    static final String uploadUrlKey = "UploadURL"; //$NON-NLS-1$
    static final String downloadUrlKey = "DownloadURL"; //$NON-NLS-1$

    static final String qtServersKey = "QTServers"; //$NON-NLS-1$
    /**
     * No trailing parentheses here either, like the consent key.
     */
    static final String dynamicTestStringKey = "TNAT_SDK_SystemConfiguration.getDynamicTestString"; //$NON-NLS-1$

    /**
     * Wifi and cellular switches are separate keys per test type, so each network kind can be
     * enabled on its own.
     */
    static final String serverResponseTestOverWifiKey = "TNAT_SDK_AutomationConfiguration.isServerResponseTestOverWifiEnabled()"; //$NON-NLS-1$
    static final String throughputOverWifiKey = "TNAT_SDK_AutomationConfiguration.isThroughputOverWifiEnabled()"; //$NON-NLS-1$
    static final String throughputOverCellularKey = "TNAT_SDK_AutomationConfiguration.isThroughputOverCellularEnabled()"; //$NON-NLS-1$

    static final String exportingLogsWithDataKey = "TNAT_SDK_AutomationConfiguration.isExportingLogsWithData()"; //$NON-NLS-1$
    /**
     * The four filter keys sit side by side: SSID, MCC/MNC, MCC country and location.
     */
    static final String ssidTestFilterKey = "TNAT_SDK_AutomationConfiguration.getSSIDTestFilter()"; //$NON-NLS-1$
    static final String mccMncTestFilterKey = "TNAT_SDK_AutomationConfiguration.getMCCMNCTestFilter()"; //$NON-NLS-1$
    static final String mccCountryTestFilterKey = "TNAT_SDK_AutomationConfiguration.getMCCCountryTestFilter()"; //$NON-NLS-1$
    static final String locationFilterKey = "TNAT_SDK_AutomationConfiguration.getLocationFilter()"; //$NON-NLS-1$

    /**
     * Declared protected rather than package-private; because ConfigKeys itself is
     * package-private, this adds no reach outside the package.
     */
    protected final static String qosTestOnConnectivityChangeKey = "TNAT_SDK_AutomationConfiguration.isQoSTestOnConnectivityChangeEnabled()"; //$NON-NLS-1$
    protected final static String qosTestOnLocationChangeKey = "TNAT_SDK_AutomationConfiguration.isQoSTestOnLocationChange()"; //$NON-NLS-1$
    
    static final String passiveModeEnabledKey = "TNAT_SDK_AutomationConfiguration.isPassiveModeEnabled()"; //$NON-NLS-1$
    static final String collectingWifiScansKey = "TNAT_SDK_AutomationConfiguration.isCollectingWifiScans()"; //$NON-NLS-1$
    /**
     * The three minimum-delta keys are separate per test type: passive, response and throughput.
     */
    static final String minPassiveTestDeltaKey = "TNAT_SDK_AutomationConfiguration.getMinPassiveTestDelta()"; //$NON-NLS-1$
    static final String minResponseTestDeltaKey = "TNAT_SDK_AutomationConfiguration.getMinResponseTestDelta()"; //$NON-NLS-1$
    static final String minThroughputTestDeltaKey = "TNAT_SDK_AutomationConfiguration.getMinThroughputTestDelta()"; //$NON-NLS-1$

    static final String locationUpdateDistanceKey = "TNAT_SDK_LocationConfiguration.getLocationUpdateDistance()"; //$NON-NLS-1$
    protected final static String locationUpdateTimeKey = "TNAT_SDK_LocationConfiguration.getLocationUpdateTime()"; //$NON-NLS-1$
    /**
     * The only location key here without trailing parentheses, unlike locationUpdateTimeKey just
     * above.
     */
    protected final static String locationPassiveUpdateTimeKey = "TNAT_SDK_LocationConfiguration.getLocationPassiveUpdateTime"; //$NON-NLS-1$
    /**
     * Short text that breaks the prefixed pattern; it is used as is.
     */
    protected final static String placeholderKey = "l3"; //$NON-NLS-1$
    static final String locationTypeKey = "TNAT_SDK_LocationConfiguration.getLocationType()"; //$NON-NLS-1$

    /**
     * Separate location-delta keys for the server response test and the throughput test.
     */
    static final String locationServerResponseTestDeltaKey = "TNAT_SDK_LocationConfiguration.getLocationServerResponseTestDelta()"; //$NON-NLS-1$
    static final String locationThroughputTestDeltaKey = "TNAT_SDK_LocationConfiguration.getLocationThroughputTestDelta()"; //$NON-NLS-1$

    /**
     * The soft and hard size limits are distinct keys, read under the system-configuration prefix.
     */
    static final String softFileSizeLimitationKey = "TNAT_SDK_SystemConfiguration.getSoftFileSizeLimitation()"; //$NON-NLS-1$
    static final String hardFileSizeLimitationKey = "TNAT_SDK_SystemConfiguration.getHardFileSizeLimitation()"; //$NON-NLS-1$

    /**
     * The NON-NLS markers tell externalization tooling to leave these literals untranslated, which
     * keeps the key text stable.
     */
    static final String throughputTestSizeKey = "TTQoSSDK.getThroughputTestSize()"; //$NON-NLS-1$
    static final String serverResponseTestPacketsKey = "TTQoSSDK.getNumberOfServerResponseTestPackets()"; //$NON-NLS-1$

}

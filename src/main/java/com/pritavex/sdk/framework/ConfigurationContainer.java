/*
 * Keeps collection and test settings in persisted stores and turns configuration text held by the
 * update manager into those stores. The update manager's "meta" and "nat" entries are read by
 * getDeploymentConfiguration. parseConfiguration then splits the "default" JSON into strings for
 * storeConfiguration, which writes each value, or its default, into AutomationSettings,
 * LocationConfig, SdkSettings, SystemConfig and preferences. storeConfiguration also builds a base
 * TestParams and, through parsePackageConfigurations, per-entry variants from the "dynamic" text,
 * grouped by type index and handed to FrameworkState. applyMetaData drives the update manager's
 * refresh timer, and a new instance takes a snapshot of the stores through its constructor.
 */
package com.pritavex.sdk.framework;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances carry a snapshot of stored settings taken in the constructor. The static methods are
 * the ones that read configuration text and write the stores that snapshot comes from.
 */
class ConfigurationContainer {
    private static final String TAG = "TNAT_SDK_ConfigurationContainer";
    /**
     * Set at the start of storeConfiguration, before any value is parsed, so it stays true even
     * when that call later fails and returns false.
     */
    static boolean configured = false;
    /**
     * applyMetaData writes the parsed "updateFrequency" here for a non-zero value and 0 for a zero
     * value. A missing value or a parse error leaves the last value in place. getUpdateFrequency
     * returns it.
     */
    static long updateFrequency = QosKeys.DEFAULT_UPDATE_FREQUENCY;
    /**
     * applyMetaData sets this true only for a non-zero "updateFrequency". Zero, missing, empty or
     * unparsable values set it false.
     */
    static boolean updateEnabled = QosKeys.DEFAULT_UPDATE_ENABLED;
    /**
     * Every instance field below is assigned again in the constructor, so these initial values are
     * replaced before any caller can read an instance.
     */
    boolean passiveTestEnabled = QosKeys.defaultPassiveModeEnabled;
    /**
     * This class never reassigns it, so within this class it keeps the value
     * QosKeys.getDefaultTestRunMode() gave when the class loaded.
     */
    static ConnectionTypes testRunMode = QosKeys.getDefaultTestRunMode();
    boolean periodicTestEnabled = true;
    boolean qosOnConnectivityChange = false;
    boolean qosOnLocationChange = false;
    int serverResponseTestInterval = 60;
    boolean serverResponseTestEnabled = true;
    int locationUpdateTime = 300;
    protected boolean throughputTestEnabled = true;
    protected boolean exportOnCellular = QosKeys.defaultQoSTestOnLocationChange;
    boolean passiveTestOverWifi = true;
    boolean collectWifiScans = false;
    boolean enableDataUsage = true;
    int exportFrequency = 1440;
    /**
     * The constructor fills this from randomizeInterval(exportFrequency). Zero stays 0. For
     * example, 1440 becomes a value in 720..2159 other than 1440, with an exact 1440 replaced by
     * 1441.
     */
    int randomizedExportFrequency = 0;
    boolean enableApplicationDataUsage = QosKeys.defaultExportOnCellular;
    boolean includeSystemApps = QosKeys.defaultExportOnWifi;
    /**
     * 5 * 1024 * 1024 = 5242880. The constructor replaces it with the stored soft limit and passes
     * that to DatabaseUtils as the warning threshold.
     */
    long softFileSizeLimit = 5 * 1024 * 1024;
    /**
     * 8 * 1024 * 1024 = 8388608. After construction the stored hard limit is what DatabaseUtils
     * receives as its max threshold.
     */
    long hardFileSizeLimit = 8 * 1024 * 1024;
    int periodicServerResponseTestFrequency = 30;
    protected int locationUpdateInterval = 20;
    protected int locationPassiveUpdateInterval = 10;
    protected int periodicThroughputTestFrequency = 900;
    LocationPriority locationRequestType = QosKeys.LOCATION_TYPE;
    int locationServerResponseTestDelta = 1;
    int locationThroughputTestDelta = 1;
    boolean exportOnWiFi = QosKeys.defaultDynamicConfigurationEnabled;
    boolean backgroundLocation = false;


    /**
     * The constructor replaces this with AutomationSettings.isCollectingAppDataUsage(), and
     * isBackgroundServiceAllowed requires it to be true.
     */
    boolean enabled = QosKeys.defaultCollectAppDataUsage;
    boolean enablePassiveTest = QosKeys.defaultExportLogsWithData;
    ArrayList<Double[]> locationFilter = QosKeys.defaultLocationFilter;
    long minPassiveTestDelta = QosKeys.defaultMinPassiveTestDelta;
    long minResponseTestDelta = QosKeys.defaultMinResponseTestDelta;
    long minThroughputTestDelta = QosKeys.defaultMinThroughputTestDelta;
    /**
     * Read by isDataCollectionAllowed. Only YES, or UNKNOWN without an opt-out, lets collection
     * proceed.
     */
    AutomationSettings.ConsentState enabledState = QosKeys.DEFAULT_CONSENT_STATE;
    int numberOfApplicationsToTrack = QosKeys.defaultNumberOfAppsToTrack;
    boolean dynamicTestsEnabled = QosKeys.defaultIncludeSystemApps;
    ArrayList<String> systemAppsToInclude = QosKeys.defaultSystemAppsToInclude;


    /**
     * Copies the persisted settings into the fields in one pass. An instance therefore reflects
     * the stores as they were at construction, and later storeConfiguration calls do not update
     * it. Several fields take values from getters with other names, for example backgroundLocation
     * from isCollectingWifiScans and periodicServerResponseTestFrequency from
     * getLocationUpdateDistance. When tracing a value, follow the getter on each line rather than
     * the field name.
     */
    protected ConfigurationContainer() {
        enabledState = AutomationSettings.getCollectionConsent();
        enabled = AutomationSettings.isCollectingAppDataUsage();
        numberOfApplicationsToTrack = AutomationSettings.getNumberOfApplicationsToTrack();
        dynamicTestsEnabled = AutomationSettings.isIncludeSystemApps();
        systemAppsToInclude = AutomationSettings.getSystemAppsToInclude();
        backgroundLocation = AutomationSettings.isCollectingWifiScans();
        exportOnWiFi = AutomationSettings.isDynamicConfigurationEnabled();
        enableDataUsage = AutomationSettings.isPeriodicExportEnabled();
        exportFrequency = AutomationSettings.getPeriodicExportTimerFrequency();
        // Must come after the exportFrequency assignment because it randomizes that stored value.
        // A negative stored frequency makes randomizeInterval throw, and the exception escapes
        // this constructor.
        randomizedExportFrequency = randomizeInterval(exportFrequency);
        enableApplicationDataUsage = AutomationSettings.isExportingOnCellular();
        includeSystemApps = AutomationSettings.isExportingOnWifi();
        serverResponseTestEnabled = AutomationSettings.isPeriodicThroughputTestEnabled();
        locationUpdateTime = AutomationSettings.getPeriodicThroughputFrequency();
        periodicTestEnabled = AutomationSettings.isPeriodicServerResponseTestEnabled();
        serverResponseTestInterval = AutomationSettings.getServerResponseTestFrequency();
        passiveTestOverWifi = AutomationSettings.isServerResponseTestOverCellularEnabled();
        collectWifiScans = AutomationSettings.isThroughputOverCellularEnabled();
        qosOnConnectivityChange = AutomationSettings.isThroughputOverWifiEnabled();
        qosOnLocationChange = AutomationSettings.isServerResponseTestOverWifiEnabled();
        enablePassiveTest = AutomationSettings.isExportingLogsWithData();
        locationFilter = AutomationSettings.getLocationFilter();
        throughputTestEnabled = AutomationSettings.isQoSTestOnConnectivityChangeEnabled();
        exportOnCellular = AutomationSettings.isQoSTestOnLocationChange();
        passiveTestEnabled = AutomationSettings.isPassiveModeEnabled();
        minPassiveTestDelta = AutomationSettings.getMinPassiveTestDelta();
        minResponseTestDelta = AutomationSettings.getMinResponseTestDelta();
        minThroughputTestDelta = AutomationSettings.getMinThroughputTestDelta();
        periodicServerResponseTestFrequency = LocationConfig.getLocationUpdateDistance();
        locationUpdateInterval = LocationConfig.getLocationUpdateTime();
        locationPassiveUpdateInterval = LocationConfig.getLocationPassiveUpdateTime();
        periodicThroughputTestFrequency = LocationConfig.getLocationCacheSeconds();
        locationRequestType = LocationConfig.getLocationType();
        locationServerResponseTestDelta = LocationConfig.getLocationServerResponseTestDelta();
        locationThroughputTestDelta = LocationConfig.getLocationThroughputTestDelta();
        softFileSizeLimit = SdkSettings.getSoftFileSizeLimitation();
        hardFileSizeLimit = SdkSettings.getHardFileSizeLimitation();

        // The size limits just read are pushed on to DatabaseUtils. A failure is only printed, so
        // construction still succeeds with the fields already set.
        try {
            DatabaseUtils.setWarningThreshold(softFileSizeLimit);
            DatabaseUtils.setMaxThreshold(hardFileSizeLimit);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * True only on devices below API 26 (Build.VERSION_CODES.O), with a context available,
     * collection allowed by consent, and enabled set. On API 26 and above the result is false
     * whatever the settings are.
     */
    protected boolean isBackgroundServiceAllowed() {
        return  Build.VERSION.SDK_INT < Build.VERSION_CODES.O &&
                FrameworkState.getContext() != null &&
                isDataCollectionAllowed() && enabled;
    }

    /**
     * The consent state decides the result. YES allows collection whatever the opt-out flag says,
     * UNKNOWN defers to the SettingsProvider opt-out flag, and any other state denies.
     */
    protected boolean isDataCollectionAllowed() {
        boolean allowed = false;
        // Starts as opted out, so when FrameworkState has no context an UNKNOWN consent state
        // yields false.
        boolean optedOut = true;
        if (FrameworkState.getContext() != null) {
            optedOut = SettingsProvider.getInstance(FrameworkState.getContext()).isOptedOut();
        }
        if (enabledState == AutomationSettings.ConsentState.UNKNOWN) {
            allowed = !optedOut;
        } else if (enabledState == AutomationSettings.ConsentState.YES) {
            allowed = true;
        }
        return allowed;
    }

    /**
     * Writes every setting in a fixed order, using the argument when it is non-null and a default
     * otherwise, then rebuilds the package test configurations. Booleans go through
     * Boolean.parseBoolean, so any text other than "true" (in any case) stores false. Numbers go
     * through parseInt or parseLong. One unparsable value throws, is logged, and makes the method
     * return false; settings before the failing step stay written and those after it are
     * untouched. Returns true once every step finishes.
     */
    static boolean storeConfiguration(String periodicServerResponseTestEnabled,
                                      String periodicThroughputTestEnabled,
                                      String qosOnConnectivityChangeEnabled,
                                      String throughputOverCellularEnabled,
                                      String serverResponseOverCellularEnabled,
                                      String collectWifiScans,
                                      String exportFrequency,
                                      String exportOnCellular,
                                      String exportOverWifi,
                                      String collectAppDataUsage,
                                      String locationUpdateDistance,
                                      String locationUpdateTime,
                                      String locationPassiveUpdateTime,
                                      String locationCacheSeconds,
                                      String locationType,
                                      String locationServerResponseTestDelta,
                                      String locationThroughputTestDelta,
                                      String periodicServerResponseTestFrequency,
                                      String periodicThroughputTestFrequency,
                                      String softFileSizeLimitation,
                                      String hardFileSizeLimitation,
                                      String numberOfServerResponseTestPackets,
                                      String serverResponseTestPacketSize,
                                      String serverResponseTestTimeout,
                                      String throughputTestDownloadTimeout,
                                      String throughputTestSize,
                                      String throughputTestUploadTimeout,
                                      String qosServerResponseTestUrl,
                                      String downloadThroughputTestUrl,
                                      String uploadThroughputTestUrl,
                                      JSONArray qtServers,
                                      String passiveTestEnabled,
                                      String qosOnLocationChangeEnabled,
                                      String exportErrorLogsWithData,
                                      JSONArray ssidTestFilter,
                                      JSONArray mccmncTestFilter,
                                      JSONArray mccTestFilter,
                                      JSONArray locationFilter,
                                      String minPassiveTestDelta,
                                      String minResponseTestDelta,
                                      String minThroughputTestDelta,
                                      String numberOfApplicationsToTrack,
                                      String includeSystemApps,
                                      JSONArray systemAppsToInclude,
                                      String throughputOverWifi,
                                      String serverResponseOverWifi,
                                      String serverResponseTestPacketDelay,
                                      String packageId){
        // Held in a local so the value written to AutomationSettings is the same one later given
        // to the base TestParams.
        long minThroughputTestDeltaLong;
        try {

            ConfigurationContainer.configured = true;

            // Each block below follows one pattern: null means the key was absent from the
            // configuration JSON, and the stated default is written instead. Every call therefore
            // rewrites every setting rather than leaving older values in place.
            if (passiveTestEnabled != null) {
                AutomationSettings.setPassiveModeEnabled(Boolean.parseBoolean(passiveTestEnabled));
            } else {
                AutomationSettings.setPassiveModeEnabled(QosKeys.defaultPassiveModeEnabled);
            }

            if (qosOnLocationChangeEnabled != null) {
                AutomationSettings.setQoSTestOnLocationChange(Boolean.parseBoolean(qosOnLocationChangeEnabled));
            } else {
                AutomationSettings.setQoSTestOnLocationChange(QosKeys.defaultQoSTestOnLocationChange);
            }

            if (periodicServerResponseTestEnabled != null) {
                AutomationSettings.setPeriodicServerResponseTestEnabled(Boolean.parseBoolean(periodicServerResponseTestEnabled));
            } else {
                AutomationSettings.setPeriodicServerResponseTestEnabled(true);
            }

            if (periodicThroughputTestEnabled != null) {
                AutomationSettings.setPeriodicThroughputTestEnabled(Boolean.parseBoolean(periodicThroughputTestEnabled));
            } else {
                AutomationSettings.setPeriodicThroughputTestEnabled(true);
            }

            if (qosOnConnectivityChangeEnabled != null) {
                AutomationSettings.setQoSTestOnConnectivityChangeEnabled(Boolean.parseBoolean(qosOnConnectivityChangeEnabled));
            } else {
                AutomationSettings.setQoSTestOnConnectivityChangeEnabled(true);
            }

            if (throughputOverCellularEnabled != null) {
                AutomationSettings.setThroughputOverCellularEnabled(Boolean.parseBoolean(throughputOverCellularEnabled));
            } else {
                AutomationSettings.setThroughputOverCellularEnabled(false);
            }

            if (serverResponseOverCellularEnabled != null) {
                AutomationSettings.setServerResponseTestOverCellularEnabled(Boolean.parseBoolean(serverResponseOverCellularEnabled));
            } else {
                AutomationSettings.setServerResponseTestOverCellularEnabled(true);
            }

            if (throughputOverWifi != null) {
                AutomationSettings.setThroughputOverWifiEnabled(Boolean.parseBoolean(throughputOverWifi));
            } else {
                AutomationSettings.setThroughputOverWifiEnabled(false);
            }

            if (serverResponseOverWifi != null) {
                AutomationSettings.setServerResponseTestOverWifiEnabled(Boolean.parseBoolean(serverResponseOverWifi));
            } else {
                AutomationSettings.setServerResponseTestOverWifiEnabled(false);
            }

            if (exportErrorLogsWithData != null) {
                AutomationSettings.setExportingLogsWithData(Boolean.parseBoolean(exportErrorLogsWithData));
            } else {
                AutomationSettings.setExportingLogsWithData(QosKeys.defaultExportLogsWithData);
            }

            if (collectWifiScans != null) {
                AutomationSettings.setCollectingWifiScans(Boolean.parseBoolean(collectWifiScans));
            } else {
                AutomationSettings.setCollectingWifiScans(false);
            }

            // Only the exact text "0" turns periodic export off; any other text, including "00",
            // turns it on. The frequency is then parsed as an int, so non-numeric text throws
            // here. When the key is absent only the frequency is reset to 1440, and the enabled
            // flag keeps its previous stored value.
            if (exportFrequency != null) {
                if (exportFrequency.equals("0")) {
                    AutomationSettings.setPeriodicExportEnabled(false);
                } else{
                    AutomationSettings.setPeriodicExportEnabled(true);
                }
                AutomationSettings.setPeriodicExportTimerFrequency(Integer.parseInt(exportFrequency));
            } else {
                AutomationSettings.setPeriodicExportTimerFrequency(1440);
            }

            if (exportOnCellular != null) {
                AutomationSettings.setExportingOnCellular(Boolean.parseBoolean(exportOnCellular));
            } else {
                AutomationSettings.setExportingOnCellular(QosKeys.defaultExportOnCellular);
            }

            if (exportOverWifi != null) {
                AutomationSettings.setExportingOnWifi(Boolean.parseBoolean(exportOverWifi));
            } else {
                AutomationSettings.setExportingOnWifi(QosKeys.defaultExportOnWifi);
            }

            if (collectAppDataUsage != null) {
                AutomationSettings.setCollectingAppDataUsage(Boolean.parseBoolean(collectAppDataUsage));
            } else {
                AutomationSettings.setCollectingAppDataUsage(QosKeys.defaultCollectAppDataUsage);
            }

            if (numberOfApplicationsToTrack != null) {
                AutomationSettings.setNumberOfApplicationsToTrack(Integer.parseInt(numberOfApplicationsToTrack));
            } else {
                AutomationSettings.setNumberOfApplicationsToTrack(QosKeys.defaultNumberOfAppsToTrack);
            }

            if (includeSystemApps != null) {
                AutomationSettings.setIncludeSystemApps(Boolean.parseBoolean(includeSystemApps));
            } else {
                AutomationSettings.setIncludeSystemApps(QosKeys.defaultIncludeSystemApps);
            }

            // An empty array, or one whose first element is JSON null, stores an empty list rather
            // than the default. Only a null argument restores QosKeys.defaultSystemAppsToInclude.
            // parseConfiguration passes an empty JSONArray for an absent key, never null, so on
            // that path the default is not used.
            if (systemAppsToInclude != null) {
                ArrayList<String> sal = new ArrayList<>();
                // JSONArray.isNull(0) does not throw on an empty array; it reports true, so an
                // empty array skips conversion before length() is checked.
                if(!systemAppsToInclude.isNull(0) && systemAppsToInclude.length() != 0){
                    sal = jsonArrayToList(systemAppsToInclude);
                }
                AutomationSettings.setSystemAppsToInclude(sal);

            } else {
                AutomationSettings.setSystemAppsToInclude(QosKeys.defaultSystemAppsToInclude);
            }

            // Unlike systemAppsToInclude, these three filters fall back to their QosKeys default
            // lists when the array is empty or starts with JSON null, as well as when it is null.
            // The resulting lists are used again for the base TestParams below.
            ArrayList<String> ssidl = QosKeys.defaultSSIDTestFilter;
            if (ssidTestFilter != null) {
                if(!ssidTestFilter.isNull(0) && ssidTestFilter.length() != 0){
                    ssidl = jsonArrayToList(ssidTestFilter);
                }
            }
            AutomationSettings.setSSIDTestFilter(ssidl);

            ArrayList<String> mccmncl = QosKeys.defaultMCCMNCTestFilter;
            if (mccmncTestFilter != null) {
                if(!mccmncTestFilter.isNull(0) && mccmncTestFilter.length() != 0) {
                    mccmncl = jsonArrayToList(mccmncTestFilter);
                }
            }
            AutomationSettings.setMCCMNCTestFilter(mccmncl);

            ArrayList<String> mccl = QosKeys.defaultMCCCountryTestFilter;
            if (mccTestFilter != null) {
                if(!mccTestFilter.isNull(0) && mccTestFilter.length() != 0) {
                    mccl = jsonArrayToList(mccTestFilter);
                }
            }
            AutomationSettings.setMCCCountryTestFilter(mccl);

            // Location filters are converted by UtilityFunctions.parseLocationFilter into Double
            // arrays rather than strings. The same empty-or-null rule chooses the default.
            ArrayList<Double[]> locationFilterList = QosKeys.defaultLocationFilter;
            if (locationFilter != null) {
                if(!locationFilter.isNull(0) && locationFilter.length() != 0){
                    locationFilterList = UtilityFunctions.parseLocationFilter(locationFilter);
                }
            }
            AutomationSettings.setLocationFilter(locationFilterList);

            if (minPassiveTestDelta != null) {
                AutomationSettings.setMinPassiveTestDelta(Long.parseLong(minPassiveTestDelta));
            } else {
                AutomationSettings.setMinPassiveTestDelta(QosKeys.defaultMinPassiveTestDelta);
            }

            if (minResponseTestDelta != null) {
                AutomationSettings.setMinResponseTestDelta(Long.parseLong(minResponseTestDelta));
            } else {
                AutomationSettings.setMinResponseTestDelta(QosKeys.defaultMinResponseTestDelta);
            }

            if (minThroughputTestDelta != null) {
                minThroughputTestDeltaLong = Long.parseLong(minThroughputTestDelta);
            } else {
                minThroughputTestDeltaLong = QosKeys.defaultMinThroughputTestDelta;
            }
            AutomationSettings.setMinThroughputTestDelta(minThroughputTestDeltaLong);

            // The defaults 300 and 60 written here equal the initializers of locationUpdateTime
            // and serverResponseTestInterval. The constructor reloads those two fields from these
            // stored values.
            if (periodicThroughputTestFrequency != null) {
                AutomationSettings.setPeriodicThroughputFrequency(Integer.parseInt(periodicThroughputTestFrequency));
            } else {
                AutomationSettings.setPeriodicThroughputFrequency(300);
            }

            if (periodicServerResponseTestFrequency != null) {
                AutomationSettings.setServerResponseTestFrequency(Integer.parseInt(periodicServerResponseTestFrequency));
            } else {
                AutomationSettings.setServerResponseTestFrequency(60);
            }

            // The LocationConfig defaults 30, 20, 10, 900, 1 and 1 equal the initializers of
            // periodicServerResponseTestFrequency, locationUpdateInterval,
            // locationPassiveUpdateInterval, periodicThroughputTestFrequency and the two location
            // deltas. The constructor reloads those fields from these stored values.
            if (locationUpdateDistance != null){
                LocationConfig.setLocationUpdateDistance(Integer.parseInt(locationUpdateDistance));
            } else {
                LocationConfig.setLocationUpdateDistance(30);
            }

            if (locationUpdateTime != null){
                LocationConfig.setLocationUpdateTime(Integer.parseInt(locationUpdateTime));
            } else {
                LocationConfig.setLocationUpdateTime(20);
            }

            if (locationPassiveUpdateTime != null){
                LocationConfig.setLocationPassiveUpdateTime(Integer.parseInt(locationPassiveUpdateTime));
            } else {
                LocationConfig.setLocationPassiveUpdateTime(10);
            }

            if (locationCacheSeconds != null){
                LocationConfig.setLocationCacheSeconds(Integer.parseInt(locationCacheSeconds));
            } else {
                LocationConfig.setLocationCacheSeconds(900);
            }

            // The location type arrives as an integer code. The default is the integer value of
            // QosKeys.LOCATION_TYPE, and the constructor reads it back as a LocationPriority
            // through getLocationType().
            if (locationType != null){
                LocationConfig.setLocationType(Integer.parseInt(locationType));
            } else {
                LocationConfig.setLocationType(QosKeys.LOCATION_TYPE.getValue());
            }

            if (locationServerResponseTestDelta != null){
                LocationConfig.setLocationServerResponseTestDelta(Integer.parseInt(locationServerResponseTestDelta));
            } else {
                LocationConfig.setLocationServerResponseTestDelta(1);
            }

            if (locationThroughputTestDelta != null){
                LocationConfig.setLocationThroughputTestDelta(Integer.parseInt(locationThroughputTestDelta));
            } else {
                LocationConfig.setLocationThroughputTestDelta(1);
            }


            // Both limits are parsed as int, so text above 2147483647 throws and aborts the call.
            // The defaults are 5242880 and 8388608, as in the field initializers. Within this
            // class, only the constructor passes the stored limits on to DatabaseUtils.
            if (softFileSizeLimitation != null) {
                SdkSettings.setSoftFileSizeLimitation(Integer.parseInt(softFileSizeLimitation));
            } else {
                SdkSettings.setSoftFileSizeLimitation(5*1024*1024);
            }
            if (hardFileSizeLimitation != null){
                SdkSettings.setHardFileSizeLimitation(Integer.parseInt(hardFileSizeLimitation));
            } else {
                SdkSettings.setHardFileSizeLimitation(8*1024*1024);
            }

            // The server response and throughput test values are stored in SystemConfig and also
            // kept in locals. The base TestParams below is built from these same locals rather
            // than read back from SystemConfig.
            int packetCount;
            if(numberOfServerResponseTestPackets != null){
                packetCount = Integer.parseInt(numberOfServerResponseTestPackets);
            } else {
                packetCount = QosKeys.defaultServerResponseTestPackets;
            }
            SystemConfig.setServerResponseTestPacketCount(packetCount);

            int packetSize;
            if(serverResponseTestPacketSize != null){
                packetSize = Integer.parseInt(serverResponseTestPacketSize);
            } else {
                packetSize = QosKeys.defaultServerResponseTestPacketSize;
            }
            SystemConfig.setServerResponseTestPacketSize(packetSize);

            int timeout;
            if(serverResponseTestTimeout != null){
                timeout = Integer.parseInt(serverResponseTestTimeout);
            } else {
                timeout = QosKeys.defaultServerResponseTestTimeOut;
            }
            SystemConfig.setServerResponseTestTimeOut(timeout);

            int packetDelay;
            if(serverResponseTestPacketDelay != null){
                packetDelay = Integer.parseInt(serverResponseTestPacketDelay);
            } else {
                packetDelay = QosKeys.defaultServerResponseTestDelayBetweenPackets;
            }
            SystemConfig.setServerResponseTestDelayBetweenPackets(packetDelay);

            int throughputTestDownloadTimeOut;
            if(throughputTestDownloadTimeout != null){
                throughputTestDownloadTimeOut = Integer.parseInt(throughputTestDownloadTimeout);
            } else {
                throughputTestDownloadTimeOut = QosKeys.defaultThroughputTestDownloadTimeOut;
            }
            SystemConfig.setThroughputTestDownloadTimeOut(throughputTestDownloadTimeOut);

            int throughputTestUploadTimeOut;
            if(throughputTestUploadTimeout != null){
                throughputTestUploadTimeOut = Integer.parseInt(throughputTestUploadTimeout);
            } else {
                throughputTestUploadTimeOut = QosKeys.defaultThroughputTestUploadTimeOut;
            }
            SystemConfig.setThroughputTestUploadTimeOut(throughputTestUploadTimeOut);

            // ConnectionTypes.fromCode turns the numeric size code into a ConnectionTypes value.
            // The base TestParams later receives it back as getCode() text.
            ConnectionTypes throughputTestSize1;
            if(throughputTestSize != null){
                throughputTestSize1 = ConnectionTypes.fromCode(Integer.parseInt(throughputTestSize));
            } else {
                throughputTestSize1 = QosKeys.defaultThroughputTestSize;
            }
            SystemConfig.setThroughputTestSize(throughputTestSize1);

            // The three URLs are saved under the fixed preference keys "DownloadURL", "UploadURL"
            // and "ServerResponseURL", which buildCurrentConfiguration reads back.
            String dURL;
            if(downloadThroughputTestUrl != null){
                dURL = downloadThroughputTestUrl;
            } else {
                dURL = QosKeys.getDefaultDownloadUrl();
            }
            SdkPreferences.putPref(FrameworkState.getContext(), "DownloadURL", dURL);

            String upURL;
            if(uploadThroughputTestUrl != null){
                upURL = uploadThroughputTestUrl;
            } else {
                upURL = QosKeys.getDefaultUploadUrl();
            }
            SdkPreferences.putPref(FrameworkState.getContext(), "UploadURL", upURL);

            String respURL;
            if(qosServerResponseTestUrl != null){
                respURL = qosServerResponseTestUrl;
            } else {
                respURL = QosKeys.getDefaultServerResponseUrl();
            }
            SdkPreferences.putPref(FrameworkState.getContext(), "ServerResponseURL", respURL);

            // The server list is wrapped as {"qtServers": [...]} before storing, and with no list
            // "{}" is stored. buildCurrentConfiguration parses this text back into the same shape.
            JSONObject jsonQTOject = new JSONObject();
            if (qtServers != null) {
                jsonQTOject.put("qtServers", qtServers);
            }
            SdkPreferences.putPref(FrameworkState.getContext(), "QTServers", jsonQTOject.toString());

            // Base configuration built from the values just resolved, in the same argument order
            // that buildCurrentConfiguration uses. The "0" and "default" arguments sit where
            // parseConfigurationEntry passes tutMonthlyQuota and the entry's generated key.
            TestParams currentConfig = new TestParams(
                    new JSONArray(mccmncl),
                    new JSONArray(mccl),
                    new JSONArray(ssidl),
                    new JSONArray(locationFilterList),
                    String.valueOf(throughputTestSize1.getCode()),
                    String.valueOf(throughputTestDownloadTimeOut),
                    String.valueOf(throughputTestUploadTimeOut),
                    String.valueOf(minThroughputTestDeltaLong),
                    "0",
                    "default",
                    jsonQTOject,
                    dURL,
                    upURL,
                    respURL,
                    String.valueOf(packetSize),
                    String.valueOf(packetCount),
                    String.valueOf(timeout),
                    String.valueOf(packetDelay)
            );
            // The "dynamic" text is compared with the text saved by the previous call. Only a
            // difference clears QoSTestPreferences, so applying the same text again keeps them.
            // The text is then saved and parsed into the per-type map that FrameworkState holds.
            if ((packageId != null) && (packageId.length() != 0)) {
                if (!QoSTestPreferences.getFullConfig(FrameworkState.getContext(), "").equals(packageId)) {
                    QoSTestPreferences.clearPreferences(FrameworkState.getContext());
                }
                QoSTestPreferences.setFullConfig(FrameworkState.getContext(), packageId);
                FrameworkState.setConfigByKey(parsePackageConfigurations(packageId, currentConfig));

            } else {
                // With no dynamic text the preferences are always cleared, and FrameworkState gets
                // a map holding only the base configuration.
                QoSTestPreferences.clearPreferences(FrameworkState.getContext());
                FrameworkState.setConfigByKey(parsePackageConfigurations("", currentConfig));
            }

            return true;

        } catch (Exception e) {
            // Catches a parse error from any step above. Settings written before the failing step
            // remain, and the package map in FrameworkState is not replaced.
            SdkLogController.logException(TAG, "Input configuration  error   ", e);
            return false;
        }
    }

    /**
     * Returns null when the key is absent or empty or its text is not a JSON object, and callers
     * treat null as nothing to apply. Values of the object come back as strings through jsonToMap.
     */
    static Map<String, String> getDeploymentConfiguration(ConfigUpdates preferences, String key) {
        Map<String, String> dgc = null;
        try {
            String cachedConfigString = preferences.getStringValue(key);

            if (cachedConfigString != null && !cachedConfigString.equals("")) {
                dgc = jsonToMap(new JSONObject(cachedConfigString));
            }

        } catch (Exception e) {
            SdkLogController.logException(TAG, "get configuration for deployment  error1   ", e);
        }
        return dgc;
    }

    /**
     * Only stops the update manager; this method itself re-reads and re-applies nothing.
     */
    static void reloadConfiguration() {
        ConfigUpdates preferences = ConfigurationContainer.getPreferences(FrameworkState.getContext(),
                false, false);
        preferences.stop();
    }

    /**
     * Applies only the "meta" part, and only while the update manager is not running, so a running
     * timer is left alone. setTimer is true, so the timer is restarted once the database is ready.
     * The "nat" settings are not applied on this path.
     */
    static ConfigUpdates loadConfiguration(Context c) {
        ConfigUpdates preferences = ConfigurationContainer.getPreferences(c, false, false);
        if (!preferences.isRunning()) {
            Map<String, String> meta = getDeploymentConfiguration(preferences, "meta");
            if (meta != null) {
                try {
                    applyMetaData(meta, preferences, true);
                } catch (Exception e) {
                    SdkLogController.logWithLevel(LogLevel.ERROR.minCode, TAG, "Error in setUpNATConfiguration()", e);
                }
            }
        }
        return preferences;
    }

    /**
     * Creates the update manager on first use and caches it in FrameworkState, so later calls
     * reuse it while FrameworkState holds it. With checkDateChanged, once the current time is
     * after the manager's stored date, the manager is set active according to forceActive. The
     * computed flag is not returned.
     */
    static ConfigUpdates getPreferences(Context c, boolean checkDateChanged, boolean forceActive) {
        boolean dateChanged = false;
        ConfigUpdates preferences = FrameworkState.getUpdateManager();
        if (preferences == null) {
            preferences = UpdateManagerFactory.createUpdateManager(c);
            FrameworkState.setUpdateManager(preferences);
        }
        if (checkDateChanged) {
            Date today = new Date();
            Date lastChecked = preferences.getDate();
            // Date.after is strict, so a stored date equal to now to the millisecond does not
            // count as passed.
            dateChanged = today.after(lastChecked);
            if (dateChanged) {
                preferences.setActive(forceActive);
            }
        }
        return preferences;
    }

    /**
     * Copies each top-level key into a String map with getString, so nested objects and arrays
     * come back as their JSON text. That is why callers re-parse "default", "qos", "conditions"
     * and "config" with new JSONObject. A JSONException from getString propagates to the caller.
     */
    static Map<String, String> jsonToMap(JSONObject json) throws JSONException {
        Map<String, String> map = new HashMap<String, String>();
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            map.put(key, json.getString(key));
        }
        return map;
    }

    /**
     * Uses the update manager's name as the identity of the current configuration.
     * updateConfiguration compares it before and after refreshing to detect a change. May create
     * the manager through getPreferences.
     */
    static String getConfigurationHash() {
        ConfigUpdates p = getPreferences(FrameworkState.getContext(), false, false);
        String hash = p.getName();
        return hash;
    }

    /**
     * force is false, so updateConfiguration skips the change check, re-applies the stored "meta"
     * and "nat" configuration, and broadcasts true. Collection is then restarted unless changed is
     * true and AutomatedCollectionManager.dkExpired is false.
     */
    static void initConfiguration(Context c, boolean changed) {
        boolean force = false;
        updateConfiguration(c, force, false, changed);
        if (!changed || AutomatedCollectionManager.dkExpired) {
            resetTestState();
        }
    }

    /**
     * Clears dkExpired before starting collection. Any exception from either call is logged and
     * not rethrown.
     */
    static void resetTestState() {
        try {
            AutomatedCollectionManager.setDkExpired(false);
            AutomatedCollectionManager.startCollection(false);
        } catch (Exception e) {
            SdkLogController.logException(TAG, "Error: " + e.getMessage(), e);
        }
    }

    /**
     * When a date check is wanted and changeActive is false, a ConfigDownloadTask is queued under
     * "DOWNLOAD_NEW_DSC" and true is returned at once, before anything is downloaded or applied.
     * Otherwise the stored configuration is applied on this thread. changeActive is not passed on
     * here; false is passed in its place.
     */
    static boolean refreshConfigurationIfNeeded(Context c, boolean checkDateChanged,
                                                boolean forceActive, boolean changeActive) {
       if (checkDateChanged && !changeActive) {
            NetworkQueueController.addToQueue(
                    new ConfigDownloadTask(c, true, forceActive),
                    "DOWNLOAD_NEW_DSC");
            return true;
        } else {
            return updateConfiguration(c, checkDateChanged, forceActive, false);
        }
    }

    /**
     * With checkDateChanged, the update manager's name is read before and after getPreferences,
     * which may switch the manager active by date. A name appearing or changing counts as a
     * change. Without a change the method broadcasts false and returns false. With a change, or
     * when no check is asked for, it applies "nat" then "meta" and broadcasts true. Both callers
     * pass false for changeActive, so applyMeta is always true.
     */
    private static boolean updateConfiguration(Context c, boolean checkDateChanged,
                                               boolean forceActive, boolean changeActive) {
        String startHash = null;
        String endHash = null;
        boolean dateChanged = false;
        ConfigUpdates preferences;

        if (checkDateChanged) {
            startHash = getConfigurationHash();
            preferences = ConfigurationContainer.getPreferences(c, true, forceActive);
            endHash = getConfigurationHash();
            // Cases: null to "abc" counts as a change, "abc" to "abd" counts, "abc" to null does
            // not, and null to null does not.
            if (startHash != null) {
                if (endHash != null && !startHash.equals(endHash)) {
                    dateChanged = true;
                }
            } else {
                if (endHash != null) {
                    dateChanged = true;
                }
            }
            if (!dateChanged) {
                broadcastConfigurationChange(false);
                return dateChanged;
            }
        } else {
            preferences = ConfigurationContainer.getPreferences(c, false, forceActive);
        }

        // Either map may be null when its preference is missing or unparsable. setUpConfiguration
        // skips a null map, yet the broadcast below still reports true.
        Map<String, String> meta = getDeploymentConfiguration(preferences, "meta");
        Map<String, String> nat = getDeploymentConfiguration(preferences, "nat");
        setUpConfiguration(preferences, meta, nat, !changeActive);
        broadcastConfigurationChange(true);
        return true;
    }

    /**
     * Applies "nat" before "meta", so settings are stored before the refresh timer is restarted.
     * Any exception, including a runtime exception that parseConfiguration rethrows, is logged
     * here and skips the meta step.
     */
    private static void setUpConfiguration(ConfigUpdates preferences, Map<String,
            String> meta, Map<String, String> nat, boolean applyMeta) {

        try {
            if (nat != null) {
                parseConfiguration(nat);
            }
            if (meta != null) {
                applyMetaData(meta, preferences, applyMeta);
            }
        } catch (Exception e) {
            SdkLogController.logWithLevel(LogLevel.ERROR.minCode, TAG, "Error in setUpNATConfiguration()", e);
        }
    }

    /**
     * Reads "updateFrequency" and drives the update manager from it. Zero stops the manager and
     * clears the frequency. Any non-zero value enables updates and records the value. An absent,
     * empty or unparsable value stops the manager. The manager is restarted with the new period
     * and the remaining wait from AutomatedCollectionManager only when the database is ready and
     * setTimer is true.
     */
    private static void applyMetaData(Map<String, String> metaData, ConfigUpdates preferences,
                                      boolean setTimer) {
        try {
            String updateFreqStr = metaData.get("updateFrequency");
            if (updateFreqStr != null && !updateFreqStr.equals("")) {
                long updateFreq = Long.parseLong(updateFreqStr);

                // The parsed long is compared, not the text, so "0", "00" and "-0" all stop
                // updates.
                if (updateFreq == 0) {
                    preferences.stop();
                    updateEnabled = false;
                    updateFrequency = 0;
                } else {
                    updateEnabled = true;
                    updateFrequency = updateFreq;
                    setUpdateFrequency(updateFreq);
                    if (FrameworkState.isDatabaseReady() && setTimer) {
                        // The manager is stopped before the period and remaining wait change and
                        // started only after both are set, so the restart uses the new values.
                        preferences.stop();
                        long timeLeft = AutomatedCollectionManager.getRemainingWaitMs(FrameworkState.getContext());
                        preferences.setRefreshTime(updateFreq);
                        preferences.setUnchangedTime(timeLeft);
                        preferences.start();
                    }
                }
            } else {
                preferences.stop();
                updateEnabled = false;
            }
        } catch (Exception e) {
            // A failure stops the manager and disables updates but leaves updateFrequency at its
            // last value.
            SdkLogController.logException(TAG, "Parse out meta data  error", e);
            preferences.stop();
            updateEnabled = false;
        }
    }

    static long getUpdateFrequency() {
        return updateFrequency;
    }

    private static void setUpdateFrequency(long updateFrequency) {
        ConfigurationContainer.updateFrequency = updateFrequency;
    }

    /**
     * Sent through LocalBroadcaster with the boolean under QosKeys' extra key. It is true after
     * configuration was applied and false when updateConfiguration found no change.
     */
    static void broadcastConfigurationChange(boolean isChanged) {
        Intent intent = new Intent();
        intent.setAction(QosKeys.getBroadcastAction());
        intent.putExtra(QosKeys.getBroadcastExtraKey(), isChanged);
        LocalBroadcaster broadcaster = LocalBroadcaster.getInstance(FrameworkState.getContext());
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Parses the "default" JSON text of the nat map and forwards each value to storeConfiguration,
     * which applies defaults for anything absent. Scalar keys come from the string map, while
     * arrays are read directly from the JSONObject so they stay JSONArrays; an absent array
     * becomes an empty one. Returns storeConfiguration's result, or false when "default" is
     * missing or a checked exception occurs. Runtime exceptions are logged and rethrown.
     */
    static boolean parseConfiguration(Map<String, String> nat) {
        String defaultConf = "";

        try {
            defaultConf = nat.get("default");
            // Without a "default" entry nothing is stored and the method returns false, leaving
            // every setting and the configured flag as they were.
            if (defaultConf != null) {
                JSONObject defaultObj = new JSONObject(defaultConf);
                Map<String, String> defaultMap = jsonToMap(defaultObj);

                String periodicServerResponseTestEnabled = defaultMap.get("enablePeriodicServerResponseTest");
                String periodicThroughputTestEnabled = defaultMap.get("enablePeriodicThroughputTest");
                String qosOnConnectivityChangeEnabled = defaultMap.get("enableQoSTestOnConnectivityChange");
                String qosOnLocationChangeEnabled = defaultMap.get("enableQoSTestOnLocationChange");
                String throughputOverCellularEnabled = defaultMap.get("enableThroughputTestOverCellular");
                String serverResponseOverCellularEnabled = defaultMap.get("enableServerResponseTestOverCellular");
                String throughputOverWifiEnabled = defaultMap.get("enableThroughputTestOverWifi");
                String serverResponseOverWifiEnabled = defaultMap.get("enableServerResponseTestOverWifi");
                String passiveTestEnabled = defaultMap.get("enablePassiveTest");
                String collectWifiScans = defaultMap.get("enableCollectingWifiScans");
                String exportOnCellular = defaultMap.get("exportOnCellular");
                String exportOnWiFi = defaultMap.get("exportOnWiFi");
                String exportFrequency = defaultMap.get("exportFrequency");
                String exportErrorLogsWithData = defaultMap.get("exportErrorLogsWithData");
                JSONArray ssidTestFilter = new JSONArray();
                if (defaultObj.has("ssidTestFilter")) {
                    ssidTestFilter = defaultObj.getJSONArray("ssidTestFilter");
                }

                JSONArray mccmncTestFilter = new JSONArray();
                if (defaultObj.has("mccmncTestFilter")) {
                    mccmncTestFilter = defaultObj.getJSONArray("mccmncTestFilter");
                }

                JSONArray mccTestFilter = new JSONArray();
                if (defaultObj.has("mccTestFilter")) {
                    mccTestFilter = defaultObj.getJSONArray("mccTestFilter");
                }

                JSONArray locationFilter = new JSONArray();
                if (defaultObj.has("locationFilter")) {
                    locationFilter = defaultObj.getJSONArray("locationFilter");
                }

                // Several JSON keys differ from the parameter they fill, such as
                // "locationBackgroundUpdateTime" for locationCacheSeconds and
                // "locationRequestType" for locationType. Keep these pairings when adding keys.
                String locationUpdateDistance = defaultMap.get("locationUpdateDistance");
                String locationUpdateTime = defaultMap.get("locationUpdateTime");
                String locationPassiveUpdateTime = defaultMap.get("locationPassiveUpdateTime");
                String locationCacheSeconds = defaultMap.get("locationBackgroundUpdateTime");
                String locationType = defaultMap.get("locationRequestType");
                String locationServerResponseTestDelta = defaultMap.get("locationServerResponseTestDelta");
                String locationThroughputTestDelta = defaultMap.get("locationThroughputTestDelta");
                String minPassiveTestDelta = defaultMap.get("minPassiveTestDelta");
                String minResponseTestDelta = defaultMap.get("minResponseTestDelta");
                String minThroughputTestDelta = defaultMap.get("minThroughputTestDelta");
                String periodicServerResponseTestFrequency = defaultMap.get("periodicServerResponseTestFrequency");
                String periodicThroughputTestFrequency = defaultMap.get("periodicThroughputTestFrequency");
                String softFileSizeLimitation = defaultMap.get("softFileSizeLimitation");
                String hardFileSizeLimitation = defaultMap.get("hardFileSizeLimitation");

                // This value is passed as storeConfiguration's collectAppDataUsage argument.
                String enableApplicationDataUsage = defaultMap.get("enableApplicationDataUsage");
                String numberOfApplicationsToTrack = defaultMap.get("numberOfApplicationsToTrack");
                String includeSystemApps = defaultMap.get("includeSystemApps");
                JSONArray systemAppsToInclude = new JSONArray();
                if (defaultObj.has("systemAppsToInclude")) {
                    systemAppsToInclude = defaultObj.getJSONArray("systemAppsToInclude");
                }

                // Test server values live in a nested "qos" object. Without it every qos value
                // stays null and storeConfiguration writes its defaults. qtServers is read from
                // the object itself so it stays an array.
                String qosString = defaultMap.get("qos");
                JSONArray qtServers = null;
                String numberOfServerResponseTestPackets = null;
                String serverResponseTestPacketSize = null;
                String serverResponseTestTimeout = null;
                String throughputTestDownloadTimeout = null;
                String throughputTestSize = null;
                String throughputTestUploadTimeout = null;
                String qosServerResponseTestUrl = null;
                String downloadThroughputTestUrl = null;
                String uploadThroughputTestUrl = null;
                String serverResponseTestPacketDelay = null;

                if (qosString != null) {
                    JSONObject qosObj = new JSONObject(qosString);
                    Map<String, String> qosMap = jsonToMap(qosObj);
                    numberOfServerResponseTestPackets = qosMap.get("numberOfServerResponseTestPackets");
                    serverResponseTestPacketSize = qosMap.get("serverResponseTestPacketSize");
                    serverResponseTestTimeout = qosMap.get("serverResponseTestTimeout");
                    throughputTestDownloadTimeout = qosMap.get("throughputTestDownloadTimeout");
                    throughputTestSize = qosMap.get("throughputTestSize");
                    throughputTestUploadTimeout = qosMap.get("throughputTestUploadTimeout");
                    qosServerResponseTestUrl = qosMap.get("qosServerResponseTestUrl");
                    downloadThroughputTestUrl = qosMap.get("downloadThroughputTestUrl");
                    uploadThroughputTestUrl = qosMap.get("uploadThroughputTestUrl");
                    serverResponseTestPacketDelay = qosMap.get("serverResponseTestPacketDelay");

                    if (qosObj.has("qtServers")) {
                        qtServers = qosObj.getJSONArray("qtServers");
                    }
                }
                // Arguments are positional and nearly all are Strings, so a swapped pair still
                // compiles; keep this order in step with storeConfiguration's parameter list. The
                // last argument is the raw "dynamic" text of the nat map, which becomes the
                // package configuration input.
                return storeConfiguration(
                        periodicServerResponseTestEnabled,
                        periodicThroughputTestEnabled,
                        qosOnConnectivityChangeEnabled,
                        throughputOverCellularEnabled,
                        serverResponseOverCellularEnabled,
                        collectWifiScans,
                        exportFrequency,
                        exportOnCellular,
                        exportOnWiFi,
                        enableApplicationDataUsage,
                        locationUpdateDistance,
                        locationUpdateTime,
                        locationPassiveUpdateTime,
                        locationCacheSeconds,
                        locationType,
                        locationServerResponseTestDelta,
                        locationThroughputTestDelta,
                        periodicServerResponseTestFrequency,
                        periodicThroughputTestFrequency,
                        softFileSizeLimitation,
                        hardFileSizeLimitation,
                        numberOfServerResponseTestPackets,
                        serverResponseTestPacketSize,
                        serverResponseTestTimeout,
                        throughputTestDownloadTimeout,
                        throughputTestSize,
                        throughputTestUploadTimeout,
                        qosServerResponseTestUrl,
                        downloadThroughputTestUrl,
                        uploadThroughputTestUrl,
                        qtServers,
                        passiveTestEnabled,
                        qosOnLocationChangeEnabled,
                        exportErrorLogsWithData,
                        ssidTestFilter,
                        mccmncTestFilter,
                        mccTestFilter,
                        locationFilter,
                        minPassiveTestDelta,
                        minResponseTestDelta,
                        minThroughputTestDelta,
                        numberOfApplicationsToTrack,
                        includeSystemApps,
                        systemAppsToInclude,
                        throughputOverWifiEnabled,
                        serverResponseOverWifiEnabled,
                        serverResponseTestPacketDelay,
                        nat.get("dynamic"));
            }
        } catch (RuntimeException runtimeException) {
            // Runtime exceptions are logged with the raw "default" text and rethrown.
            // setUpConfiguration catches and logs them again.
            SdkLogController.logException(TAG,
                    "Error in parsing configuration in parse:" + defaultConf, runtimeException);
            throw runtimeException;

        } catch (Exception e) {
            // Checked exceptions, such as a JSONException from malformed "default" or "qos" text,
            // are logged with the raw text and end in false.
            SdkLogController.logException(TAG, "Error in parsing configuration" + defaultConf, e);
        }

        return false;
    }

    /**
     * Rebuilds the base TestParams from the stored settings rather than from configuration input.
     * Its argument order and the fixed "0" and "default" values are the same as for the
     * currentConfig built in storeConfiguration.
     */
    static TestParams buildCurrentConfiguration() {
        JSONObject qtServers = new JSONObject();
        String qtServersStr = SdkPreferences.getPref(FrameworkState.getContext(), "QTServers");
        // A missing, empty or unparsable "QTServers" preference gives an empty object.
        if (qtServersStr != null && !qtServersStr.equals("")) {
            try {
                qtServers = new JSONObject(qtServersStr);
            } catch (Exception e) {
                qtServers = new JSONObject();
            }
        }
        String dURL = SdkPreferences.getPref(FrameworkState.getContext(), "DownloadURL");
        // The URLs fall back to QosKeys defaults only when the preference is null; an empty stored
        // string is used as it is.
        if (dURL == null) {
            dURL = QosKeys.getDefaultDownloadUrl();
        }

        String upURL = SdkPreferences.getPref(FrameworkState.getContext(), "UploadURL");
        if (upURL == null) {
            upURL = QosKeys.getDefaultUploadUrl();
        }

        String respURL = SdkPreferences.getPref(FrameworkState.getContext(), "ServerResponseURL");
        if (respURL == null) {
            respURL = QosKeys.getDefaultServerResponseUrl();
        }


        TestParams newParams = new TestParams(
                new JSONArray(AutomationSettings.getMCCMNCTestFilter()),
                new JSONArray(AutomationSettings.getMCCCountryTestFilter()),
                new JSONArray(AutomationSettings.getSSIDTestFilter()),
                new JSONArray(AutomationSettings.getLocationFilter()),
                String.valueOf(SystemConfig.getThroughputTestSize().getCode()),
                String.valueOf(SystemConfig.getThroughputTestDownloadTimeOut()),
                String.valueOf(SystemConfig.getThroughputTestUploadTimeOut()),
                String.valueOf(AutomationSettings.getMinThroughputTestDelta()),
                "0",
                "default",
                qtServers,
                dURL,
                upURL,
                respURL,
                String.valueOf(SystemConfig.getServerResponseTestPacketSize()),
                String.valueOf(SystemConfig.getServerResponseTestPacketCount()),
                String.valueOf(SystemConfig.getServerResponseTestTimeOut()),
                String.valueOf(SystemConfig.getServerResponseTestDelayBetweenPackets())
        );

        return newParams;
    }

    /**
     * The returned map always holds currentParams first, under its own type index. Entries from
     * the JSON array are then appended in array order to the list for their type index. A null,
     * empty or default-package json yields only that base entry. An entry whose fields cannot be
     * parsed is skipped, and later entries are still added. Any other error returns the map built
     * so far, and the failing entry and all later ones are dropped.
     */
    static Map<String, List<TestParams>> parsePackageConfigurations(String json, TestParams currentParams) {
        Map<String, List<TestParams>> configs = new HashMap<>();
        List<TestParams> orderedList = new ArrayList<>();
        orderedList.add(currentParams);
        configs.put(currentParams.getTypeIndex(), orderedList);
        if (json != null && !json.equals("") &&
                !json.equals(QosKeys.getDefaultPackageName())) {
            try {
                JSONArray jArray = new JSONArray(json);
                if(jArray.length() != 0) {
                    // keyCounts is cleared only here, before a non-empty array, so keys are
                    // numbered per call. Calls that skip this branch leave the counts from the
                    // previous parse in place.
                    keyCounts.clear();
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject params = jArray.getJSONObject(i);
                        // The key is the hash of the entry's JSON text, made unique by uniqueKey.
                        // Two identical entries give the same hash, so the second becomes
                        // "<hash>_1". The key becomes the entry's name in parseConfigurationEntry.
                        String key = uniqueKey(params.toString().hashCode());
                        TestParams newParams = parseConfigurationEntry(params, key, currentParams);
                        if (newParams == null) {
                            continue;
                        }
                        // Appending works on a copy that then replaces the stored list. Entries
                        // with the same type index therefore keep array order after the existing
                        // ones, including after the base entry when the index matches.
                        if (configs.keySet().contains(newParams.getTypeIndex())) {
                            List<TestParams> newLp = new ArrayList<>(configs.get(newParams.getTypeIndex()));
                            newLp.add(newParams);
                            configs.put(newParams.getTypeIndex(), newLp);
                        } else {
                            List<TestParams> newLp = new ArrayList<>();
                            newLp.add(newParams);
                            configs.put(newParams.getTypeIndex(), newLp);
                        }
                    }
                }
            } catch (Exception e) {
                SdkLogController.logException(TAG, "Error in parsing configuration in package" + json, e);
            }
        }

        return configs;
    }

    /**
     * Counts repeats of each hash string in the current parse: 0 after the first issue, then one
     * more for each repeat. Because it is static, it persists between calls until
     * parsePackageConfigurations clears it.
     */
    private static Map<String, Integer> keyCounts = new HashMap<>();

    // Repeated keys get a "_<count>" suffix so every entry stays distinct.
    protected static String uniqueKey(int code) {
        // Example: codes 42, 42, 7, 42 give "42", "42_1", "7", "42_2".
        String key = String.valueOf(code);
        if (keyCounts.keySet().contains(key)) {
            final int newCount = keyCounts.get(key) + 1;
            keyCounts.put(key, newCount);
            key += "_" + newCount;
        } else {
            keyCounts.put(key, 0);
        }
        return key;
    }

    /**
     * Each field missing from "conditions" or "config" is inherited from previous, which is the
     * base configuration. packageName becomes the entry's name. Any exception inside is logged and
     * returns null, and parsePackageConfigurations then skips that entry.
     */
    private static TestParams parseConfigurationEntry(JSONObject input, String packageName,
                                                      TestParams previous) {
        TestParams newParams = null;
        try {
            // Values in the entry map are JSON text, and only "conditions" and "config" are read.
            // Any other key in an entry affects nothing except its hash and so its key.
            Map<String, String> entry = jsonToMap(input);

            JSONArray mccmncTestFilter;
            JSONArray mccTestFilter;
            JSONArray ssidTestFilter;
            JSONArray locationFilter;
            String minThroughputTestDelta;
            String tutMonthlyQuota;

            // Within "conditions", a present key overrides and an absent key inherits from
            // previous. The fallback getter is the one on each line, such as getSizes for
            // mccmncTestFilter and getServerUrl for minThroughputTestDelta, so keep those pairings
            // when adding fields.
            String conditionsStr = entry.get("conditions");
            if (conditionsStr != null) {
                JSONObject conditions1 = new JSONObject(conditionsStr);
                mccmncTestFilter = conditions1.has("mccmncTestFilter") ? conditions1.getJSONArray("mccmncTestFilter") : previous.getSizes();
                mccTestFilter = conditions1.has("mccTestFilter") ? conditions1.getJSONArray("mccTestFilter") : previous.getIntervals();
                ssidTestFilter = conditions1.has("ssidTestFilter") ? conditions1.getJSONArray("ssidTestFilter") : previous.getTimes();
                locationFilter = conditions1.has("locationFilter") ?  conditions1.getJSONArray("locationFilter") : previous.getIds();
                minThroughputTestDelta = conditions1.has("minThroughputTestDelta") ? conditions1.getString("minThroughputTestDelta") : previous.getServerUrl();
                tutMonthlyQuota = conditions1.has("tutMonthlyQuota") ? conditions1.getString("tutMonthlyQuota") : String.valueOf(previous.getTimeout());

            } else {
                mccmncTestFilter = previous.getSizes();
                mccTestFilter = previous.getIntervals();
                ssidTestFilter = previous.getTimes();
                locationFilter = previous.getIds();
                minThroughputTestDelta = previous.getServerUrl();
                tutMonthlyQuota = String.valueOf(previous.getTimeout());
            }

            String throughputTestSize;
            String throughputTestDownloadTimeOut;
            String throughputTestUploadTimeOut;
            String serverResponseTestTimeout;
            String serverResponseTestPacketDelay;
            String numberOfServerResponseTestPackets;
            String serverResponseTestPacketSize;
            JSONObject qtServers;
            String downloadThroughputTestUrl;
            String uploadThroughputTestUrl;
            String qosServerResponseTestUrl;

            String config = entry.get("config");
            if (config != null) {
                JSONObject config1 = new JSONObject(config);
                JSONArray qts = null;

                throughputTestSize = config1.has("throughputTestSize") ?
                        config1.getString("throughputTestSize"): previous.getTypeIndex();
                throughputTestDownloadTimeOut = config1.has("throughputTestDownloadTimeout") ?
                        config1.getString("throughputTestDownloadTimeout") : previous.getDuration();
                throughputTestUploadTimeOut = config1.has("throughputTestUploadTimeout") ?
                        config1.getString("throughputTestUploadTimeout") : previous.getDownloadDuration();

                if (config1.has("qtServers")) {
                    qts = config1.getJSONArray("qtServers");
                }
                // An entry's qtServers array is re-wrapped as {"qtServers": [...]}, the same shape
                // storeConfiguration saves. Without it the previous object is reused.
                qtServers = qts != null ? new JSONObject().put("qtServers", qts) : previous.getExtras();

                downloadThroughputTestUrl = config1.has("downloadThroughputTestUrl") ? config1.getString("downloadThroughputTestUrl")
                        : previous.getServerAddress();
                uploadThroughputTestUrl = config1.has("uploadThroughputTestUrl") ? config1.getString("uploadThroughputTestUrl")
                        : previous.getTestId();
                qosServerResponseTestUrl = config1.has("qosServerResponseTestUrl") ? config1.getString("qosServerResponseTestUrl")
                        : previous.getSessionId();
                serverResponseTestPacketSize = config1.has("serverResponseTestPacketSize") ? config1.getString("serverResponseTestPacketSize")
                        : previous.getPacketSize();
                numberOfServerResponseTestPackets = config1.has("numberOfServerResponseTestPackets") ?
                        config1.getString("numberOfServerResponseTestPackets") : previous.getPacketCount();
                serverResponseTestTimeout = config1.has("serverResponseTestTimeout") ?
                        config1.getString("serverResponseTestTimeout") : previous.getWaitTime();
                serverResponseTestPacketDelay
                        = config1.has("serverResponseTestPacketDelay") ?
                        config1.getString("serverResponseTestPacketDelay") : previous.getPacketDelay();
            } else {
                // Without "config" the entry copies every test value from previous and differs
                // from it only in its conditions and name.
                throughputTestSize = previous.getTypeIndex();
                throughputTestDownloadTimeOut = previous.getDuration();
                throughputTestUploadTimeOut = previous.getDownloadDuration();
                qtServers = previous.getExtras();
                downloadThroughputTestUrl = previous.getServerAddress();
                uploadThroughputTestUrl = previous.getTestId();
                qosServerResponseTestUrl = previous.getSessionId();
                serverResponseTestPacketSize = previous.getPacketSize();
                numberOfServerResponseTestPackets = previous.getPacketCount();
                serverResponseTestTimeout = previous.getWaitTime();
                serverResponseTestPacketDelay = previous.getPacketDelay();
            }

            newParams = new TestParams(
                    mccmncTestFilter,
                    mccTestFilter,
                    ssidTestFilter,
                    locationFilter,
                    throughputTestSize,
                    throughputTestDownloadTimeOut,
                    throughputTestUploadTimeOut,
                    minThroughputTestDelta,
                    tutMonthlyQuota,
                    packageName,
                    qtServers,
                    downloadThroughputTestUrl,
                    uploadThroughputTestUrl,
                    qosServerResponseTestUrl,
                    serverResponseTestPacketSize,
                    numberOfServerResponseTestPackets,
                    serverResponseTestTimeout,
                    serverResponseTestPacketDelay
            );

        } catch (Exception e) {
            SdkLogController.logException(TAG, "Error in parsing configuration entry " + packageName, e);
        }

        return newParams;
    }

    /**
     * Converts each element with optString, so numbers and booleans become their text, and a null
     * array yields an empty list. An exception while reading is logged, and the elements converted
     * so far are returned.
     */
    static ArrayList<String> jsonArrayToList(JSONArray systemAppsToInclude) {
        ArrayList<String> systemAppList = new ArrayList<String>();
        int i;
        if (systemAppsToInclude != null) {
            try {
                for (i = 0; i < systemAppsToInclude.length(); i++) {
                    systemAppList.add(systemAppsToInclude.optString(i));
                }
            } catch (Exception ex) {
                SdkLogController.logException(TAG, " Exception getting Network Test Filter: ", ex);
            }
        }
        return systemAppList;
    }

    // Picks a random value within +/-50% of freq that differs from freq.
    static int randomizeInterval(int freq) {
        int result = freq;
        if (freq != 0) {
            // Example with freq 1440: start 720 and end 2160, so nextInt(1440) gives 0..1439 and
            // the result is 720..2159. An exact 1440 is then bumped to 1441.
            int startInterval = (int) Math.round(freq - freq * 0.5);
            int endInterval = (int) Math.round(freq + freq * 0.5);
            if (endInterval == startInterval) {
                endInterval++;
            }
            Random rand = new Random();
            // A negative freq makes endInterval - startInterval negative, and Random.nextInt then
            // throws IllegalArgumentException.
            result = rand.nextInt(endInterval - startInterval) + startInterval;
            // For freq 1, start and end round to 1 and 2 (Math.round(0.5) is 1). The only draw is
            // 1, which this bump turns into 2, equal to endInterval and one past the drawn range.
            if (result == freq) {
                result++;
            }
        }
        return result;
    }

}

package com.pritavex.sdk.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.AbstractCollection;
import java.util.ArrayList;

/**
 * The SDK's settings: the server endpoints, the location filters, and the opt-out, log-limit,
 * subnet-check and connection-report switches. The server's base URL and the switches are
 * manifest meta-data of the app (the *_KEY names below); the location filters are the configured
 * ones.
 */
final class UpdaterConfigImpl {

    static final String SERVER_URL_KEY = "com.pritavex.sdk.framework.ServerUrl";

    static final String OPT_OUT_KEY = "com.pritavex.sdk.framework.OptOut";

    static final String WIFI_REPORTING_KEY = "com.pritavex.sdk.framework.WifiReporting";

    static final String MOBILE_REPORTING_KEY = "com.pritavex.sdk.framework.MobileReporting";

    static final String LOG_LIMIT_KEY = "com.pritavex.sdk.framework.ErrorLogLimit";

    static final String SUBNET_CHECK_DISABLED_KEY = "com.pritavex.sdk.framework.SubnetCheckDisabled";

    private final Context context;

    UpdaterConfigImpl(Context context) {
        this.context = context.getApplicationContext();
    }

    private Bundle getMetaData() {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            return metaData == null ? new Bundle() : metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }

    private String getServerUrl() {
        String url = getMetaData().getString(SERVER_URL_KEY, "");
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    String getRegistrationUrl() {
        return getServerUrl() + "/register";
    }

    String getDeploymentKeyCheckUrl() {
        return getServerUrl() + "/dkcheck";
    }

    String getDscEndpoint() {
        return getServerUrl() + "/dsc";
    }

    String getUploadUrl() {
        return getServerUrl() + "/upload";
    }

    String getReportUrl() {
        return getServerUrl() + "/report";
    }

    /**
     * The configured location filter: the areas where collection may run.
     */
    ArrayList<Double[]> getPrimaryLocationFilter() {
        return AutomationSettings.getLocationFilter();
    }

    ArrayList<Double[]> getSecondaryLocationFilter() {
        return AutomationSettings.getLocationFilter();
    }

    AbstractCollection<?> getLocationFilters() {
        return getPrimaryLocationFilter();
    }

    boolean isOptedOut() {
        return getMetaData().getBoolean(OPT_OUT_KEY, false);
    }

    boolean isWifiReportingEnabled() {
        return getMetaData().getBoolean(WIFI_REPORTING_KEY, false);
    }

    boolean isMobileReportingEnabled() {
        return getMetaData().getBoolean(MOBILE_REPORTING_KEY, false);
    }

    /**
     * The number of error logs a day after which the SDK stops; Integer.MIN_VALUE when unset.
     */
    int getLogLimit() {
        return getMetaData().getInt(LOG_LIMIT_KEY, Integer.MIN_VALUE);
    }

    /**
     * True when a Wi-Fi network without a known BSSID may still run active tests.
     */
    boolean isSubnetCheckDisabled() {
        return getMetaData().getBoolean(SUBNET_CHECK_DISABLED_KEY, false);
    }
}

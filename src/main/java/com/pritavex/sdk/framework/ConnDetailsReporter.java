/*
 * Collects the form fields of one connection report, either Wi-Fi (ssid, bssid) or mobile (cell
 * id, lac, level, quality, radio, network), and posts them when run. Each constructor sets
 * getShouldReport from whether the identifying value is usable, unless forced. The static
 * shouldReport checks the last-report time stored for that kind against a 24-hour interval. run
 * adds the report id, deployment key and device id, posts through the shared requester, and
 * records the send time only after a 200 response.
 */
package com.pritavex.sdk.framework;

import android.content.Context;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * A connection report (the Wi-Fi network or the serving cell of a new connection), posted to the
 * report endpoint from the network queue at most once a day for each kind.
 */
final class ConnDetailsReporter implements Runnable {

    private static final String TAG = "TUConnDetailsReporter";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long REPORT_INTERVAL_MS = 24L * 60L * 60L * 1000L;

    private final Context context;
    private final boolean wifi;
    private final long reportId;
    /**
     * run adds three more entries to this same map before posting.
     */
    private final Map<String, String> fields = new HashMap<String, String>();
    private final boolean shouldReport;

    ConnDetailsReporter(boolean force, String ssid, String bssid, Context context, long reportId) {
        this.context = context;
        this.wifi = true;
        this.reportId = reportId;
        fields.put("type", "wifi");
        fields.put("ssid", ssid);
        fields.put("bssid", bssid);
        // Without force, a null bssid, or one equal to the alt error code as text, leaves
        // shouldReport false.
        shouldReport = force || (bssid != null && !bssid.equals(String.valueOf(TUException.getAltErrorCode())));
    }

    ConnDetailsReporter(boolean force, int cellId, int lac, int level, int quality, int radioType,
                        String networkId, Context context, long reportId) {
        this.context = context;
        this.wifi = false;
        this.reportId = reportId;
        fields.put("type", "mobile");
        fields.put("cid", String.valueOf(cellId));
        fields.put("lac", String.valueOf(lac));
        fields.put("level", String.valueOf(level));
        fields.put("quality", String.valueOf(quality));
        fields.put("radio", String.valueOf(radioType));
        fields.put("network", networkId);
        // Without force, a cell id equal to the default error code, the value ConnectionSnapshot
        // keeps for an unread id, leaves shouldReport false.
        shouldReport = force || cellId != TUException.getDefaultErrorCode();
    }

    /**
     * True when the last report of this kind is a day old or more.
     */
    static boolean shouldReport(Context context, boolean wifi, long reportId) {
        String last = SdkPreferences.getPref(context, wifi ? SdkPreferences.LAST_WIFI_REPORT_TIME_PREF
                : SdkPreferences.LAST_CELL_REPORT_TIME_PREF);
        // No stored time means due. Example: a last report stored as 1,000 and a current time of
        // 86,401,000 differ by exactly 86,400,000, which is due. A stored value that is not a
        // number makes parseLong throw NumberFormatException.
        return last == null || System.currentTimeMillis() - Long.parseLong(last) >= REPORT_INTERVAL_MS;
    }

    boolean getShouldReport() {
        return shouldReport;
    }

    @Override
    public void run() {
        try {
            fields.put("reportId", String.valueOf(reportId));
            fields.put("deploymentKey", String.valueOf(FrameworkState.getDeviceKey()));
            fields.put("deviceId", DeviceIds.getDeviceId(context));
            ResponseData response = HttpRequesterHolder.getRequester().fetch(
                    new URL(SettingsProvider.getInstance(context).getReportUrl()), fields, context);
            // A null response or any status other than 200 leaves the stored time unchanged, so
            // this kind stays due.
            if (response != null && response.getResponseCode() == 200) {
                SdkPreferences.putPref(context, wifi ? SdkPreferences.LAST_WIFI_REPORT_TIME_PREF
                        : SdkPreferences.LAST_CELL_REPORT_TIME_PREF, String.valueOf(System.currentTimeMillis()));
            }
        } catch (Exception e) {
            // Any failure, including a malformed report URL or a failed post, is logged as a
            // warning and not rethrown.
            LoggerRegistry.logToSink(LogLevel.WARNING.minCode, TAG, "Connection report failed", e);
        }
    }
}

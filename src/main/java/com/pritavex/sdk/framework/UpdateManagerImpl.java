/*
 * Downloads the DSC configuration, accepts it only when its header timestamps are current and
 * CertificateValidator approves its signature, then replaces the stored configuration with one
 * entry per top-level JSON object and broadcasts the outcome. A scheduled executor created by
 * start() checks at a fixed rate whether the expiry time saved from the last accepted download has
 * passed and, if so, calls setActive(true). The period and first delay come from setRefreshTime
 * and setUnchangedTime when a period is set, otherwise from the defaults, and are read only when
 * start() runs. Three static locks, shared by every instance, separate value reads, whole
 * refreshes, and starting or stopping the scheduler.
 */
package com.pritavex.sdk.framework;

import android.content.Context;
import android.content.Intent;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Manages download and updates of the DSC configuration.
 */

final class UpdateManagerImpl implements ConfigUpdates {

    private static final String L = "TUUpdateManagerImpl";

    private static final int DEFAULT_RETRY_LIMIT = 1;

    private static final int DEFAULT_BATCH_SIZE = 1;

    /**
     * Fallback period in seconds used by start() when no period has been set; static and
     * non-final, so a change affects every instance started afterwards.
     */
    static long defaultPeriodSeconds = 3600; //default 1 hour

    private static long defaultInitialDelay = 0;

    /**
     * Held both for reads and while setActive rewrites the store, so getStringValue never sees the
     * store partway through a replacement.
     */
    private static final Object readLock = new Object();

    /**
     * Serializes whole refreshes, so a scheduled run and a direct setActive call download and
     * store one after the other.
     */
    private static final Object refreshLock = new Object();

    /**
     * Makes the isRunning check and the scheduler creation or shutdown in start and stop happen as
     * one step.
     */
    private static final Object scheduleLock = new Object();

    private final UpdateMetaStore metaStore;

    /**
     * Null until start() runs; stop() shuts it down but keeps the reference, and isRunning treats
     * a shut-down scheduler as not running.
     */
    private ScheduledExecutorService scheduler = null;

    /**
     * Period in seconds returned by getVersion; 0 means no schedule has been set, so start() falls
     * back to defaultPeriodSeconds.
     */
    private long scheduledPeriod = 0;

    /**
     * First delay in seconds returned by getTimestamp, used by start() only when scheduledPeriod
     * is non-zero.
     */
    private long initialDelay = 0;

    private final SdkRecorder configStore;

    private final LocalBroadcaster broadcaster;

    private Context context;

    private DscDownloader downloader;

    /**
     * The deployment key is read from preferences once here; the trailing stop() finds no
     * scheduler yet, so a new instance stays idle until start() is called.
     */
    UpdateManagerImpl(Context context) {
        this.context = context;
        configStore = new SharedPrefsStore(this.context);
        String deploymentKey = SdkPreferences.getDeploymentKey(context);
        downloader = new DscDownloader(deploymentKey, context);
        broadcaster = LocalBroadcaster.getInstance(this.context);
        metaStore = new UpdateMetaStore(configStore);
        stop();
    }

    private Map<String, String> parseTopLevelKeys(String response) {
        Map<String, String> keyValuePairs = new HashMap<>();

        // Rejected input, meaning a null or empty download or one not starting with an opening
        // brace, yields an empty map, which setActive treats as no configuration.
        if (isInvalidConfig(response)) {
            LoggerRegistry.logToSink(LogLevel.INFO.minCode, L,
                            "Invalid DSC configuration. Result is:[" + response + "]", null);
        } else {
            try {
                JSONObject jsonConfig = new JSONObject(response);
                Iterator<String> jsonIterator = jsonConfig.keys();

                while (jsonIterator.hasNext()) {
                    String key = jsonIterator.next();
                    // Every top-level value must itself be a JSON object; a single value that is
                    // not, as in {"a":{"x":1},"b":2}, throws, and the catch below clears the map,
                    // so the whole download is discarded rather than stored in part.
                    String value = jsonConfig.getJSONObject(key).toString();
                    keyValuePairs.put(key, value);
                }
            } catch (Exception e) {
                LoggerRegistry.logToSink(LogLevel.WARNING.minCode, L,
                                "Problem pulling top-level keys out of raw configuration.", e);
                keyValuePairs.clear();
            }
        }

        return keyValuePairs;
    }

    private boolean isInvalidConfig(String response) {
        // Only the first character is checked, so text with leading whitespace such as " {}" is
        // rejected.
        return response == null || response.isEmpty() || !response.startsWith("{");
    }

    @Override
    public final String getStringValue(String key) {
        synchronized (readLock) {
            return configStore.lookup(key);
        }
    }

    /**
     * Downloads DSC modules and replaces current modules. May broadcast results if
     * successful and broadcastSuccess is true.
     */
    @Override
    public final void setActive(boolean broadcastSuccess) {
        synchronized (refreshLock) {
            // Signature from the previous accepted download, captured before downloading because
            // downloadConfig overwrites that preference when the new download passes validation.
            String lastDscCertificate = this.getName();
            if (downloader == null) {
                if (context == null) {
                    return;
                }
                downloader = new DscDownloader(SdkPreferences.getDeploymentKey(context), context);
            }
            // Any rejection or error comes back as an empty string, which parseTopLevelKeys turns
            // into an empty map.
            String result = downloader.downloadConfig(metaStore);
            Map<String, String> parsedConfigItems = parseTopLevelKeys(result);

            if (!parsedConfigItems.isEmpty()) {
                synchronized (readLock) {
                    // writeCurrentTime runs after flush on the same store, then the new entries
                    // are written one by one, all while readLock is held.
                    configStore.flush();
                    metaStore.writeCurrentTime();

                    for (Map.Entry<String, String> itemToStore : parsedConfigItems.entrySet()) {
                        String key = itemToStore.getKey();
                        String value = itemToStore.getValue();
                        configStore.put(key, value);
                    }
                }

                String currentDscCertificate = this.getName();
                // True only when a signature is stored now and equals the one captured before the
                // download; with no signature before or after, it is false.
                boolean sameSignature = currentDscCertificate != null
                                && currentDscCertificate.equals(lastDscCertificate);

                // Success is broadcast only when the caller asks for it, whereas the failure
                // branch below broadcasts regardless of broadcastSuccess.
                if (broadcastSuccess) {
                    this.broadcastRefresh(true, sameSignature);
                }
            } else {
                broadcastRefresh(false, false);
                LoggerRegistry.logToSink(LogLevel.INFO.minCode, L,
                                "Refresh configuration did not replace local, due to no configuration downloaded.", null);
            }
        }
    }

    private void broadcastRefresh(boolean success, boolean sameSignature) {
        Intent refreshIntent =
                this.buildRefreshIntent(success, sameSignature);

        broadcaster.sendBroadcast(refreshIntent);
    }

    private Intent buildRefreshIntent(boolean success, boolean sameSignature) {
        // Receivers read "TU: UNCHANGED_CONFIGURATION" for whether the signature matched and "TU:
        // DOWNLOAD_DSC_SUCCESS" for whether new values were stored.
        Intent refreshIntent = new Intent("TU: Configuration_Refreshed");
        refreshIntent.putExtra("TU: UNCHANGED_CONFIGURATION", sameSignature);
        refreshIntent.putExtra("TU: DOWNLOAD_DSC_SUCCESS", success);
        return refreshIntent;
    }

    @Override
    public final void start() {
        synchronized (scheduleLock) {
            try {
                // Does nothing while a live scheduler exists, so repeated start() calls do not
                // stack schedules; to apply a new period, call stop() and then start().
                if (!isRunning()) {
                    Runnable esRunnable = new Runnable() {
                        @Override
                        public void run() {

                            LoggerRegistry.logToSink(LogLevel.INFO.minCode, L, "Expiry Time: " + getDate(), null);

                            // Refreshes only once the stored expiry has passed; with no stored
                            // expiry getDate returns the epoch, so the first run downloads.
                            if ((new Date()).after(getDate())) {
                                setActive(true);
                            }
                        }
                    };
                    scheduler = Executors.newScheduledThreadPool(DEFAULT_BATCH_SIZE);

                    long period;
                    long initialDelay;

                    // A non-zero period selects the configured period and delay; otherwise the
                    // first run happens at once and repeats every 3600 seconds.
                    if (getVersion() != 0) { //ie a schedule is set
                        period = getVersion();
                        initialDelay = getTimestamp();
                    } else {
                        period = defaultPeriodSeconds; //If no schedule set use default period
                        initialDelay = defaultInitialDelay;
                    }

                    if (scheduler != null && !scheduler.isShutdown()) {
                        scheduler.scheduleAtFixedRate(esRunnable, initialDelay, period, TimeUnit.SECONDS);
                    }
                }
            } catch (RejectedExecutionException ree) {
                LoggerRegistry.logToSink(LogLevel.WARNING.minCode, L,
                                "Error while scheduling Runnable in esTimer.", ree);
            } catch (Exception ex) {
                LoggerRegistry.logToSink(LogLevel.ERROR.minCode, L,
                                "Error while starting DSC periodic updater.", ex);
            }
        }
    }

    @Override
    public final boolean isRunning() {
        return scheduler != null && !scheduler.isShutdown();
    }

    @Override
    public final long getVersion() {
        return this.scheduledPeriod;
    }

    @Override
    public final void setRefreshTime(long newPeriod) {
        this.scheduledPeriod = newPeriod;
    }

    @Override
    public final long getTimestamp() {
        return this.initialDelay;
    }

    @Override
    public final void setUnchangedTime(long newInitialDelay) {
        this.initialDelay = newInitialDelay;
    }


    @Override
    public final void stop() {
        synchronized (scheduleLock) {
            if (this.isRunning()) {
                // shutdownNow interrupts a run in progress and drops pending ones; afterwards
                // isRunning reports false, so start() can build a new scheduler.
                scheduler.shutdownNow();
            }
        }
    }

    @Override
    public final Date getLastTime() {
        // Milliseconds of the last stored replacement, or the epoch when nothing was recorded;
        // after reset() the stored "0" also reads back as the epoch.
        return metaStore.readLastUpdate();
    }

    @Override
    public final void reset() {
        metaStore.resetUpdateMeta();
    }

    private static class DscDownloader {

        /**
         * 86,400 seconds, the widest allowed gap between the server's download time and the device
         * clock.
         */
        private static final int ONE_DAY_SECONDS = 1 * 60 * 60 * 24;
        private Downloader httpClient = DownloaderProvider.getDownloader();
        private final String token;
        private final Context context;

        DscDownloader(String token, Context context) {
            this.token = token;
            this.context = context;
        }

        String downloadConfig(UpdateMetaStore metaStoreIgnoreForNow) {

            String configResultFromDownload = "";

            try {

                URL configUrl = buildConfigUrl();
                if (this.httpClient == null) {
                    if (context == null) {
                        return "";
                    }
                    this.httpClient = DownloaderProvider.getDownloader();
                }
                ResponseData configData = httpClient.download(configUrl);

                if (configData == null) {
                    LoggerRegistry.logToSink(LogLevel.INFO.minCode, L,
                                    "Downloading DSC config failed #1.", null);
                    return configResultFromDownload;
                }

                configResultFromDownload = configData.getBodyString();
                Map<String, List<String>> headers = configData.getHeaders();
                DscHeaders dscHeaders = parseDscHeaders(headers);

                long expiryTime = dscHeaders.getExpiryTime();
                long currentTime = java.lang.System.currentTimeMillis() / 1000;
                // Expiry and current time are both in seconds; a download whose expiry is earlier
                // than now is rejected, while one expiring exactly now passes.
                boolean checkTimestamp = expiryTime < currentTime;
                long downloadTime = dscHeaders.getDownloadTime();
                // The server time may differ from the device clock by less than a day either way:
                // with current time 1,000,000 and download time 1,090,000 the gap is 90,000 and
                // fails, while 1,080,000 (gap 80,000) passes.
                boolean checkDeltaTimestamp =
                                Math.abs(currentTime - downloadTime) < ONE_DAY_SECONDS;

                if (!checkTimestamp && checkDeltaTimestamp) {
                    String key = dscHeaders.getKey();
                    String signature = dscHeaders.getSignature();

                    // This body text marks a deployment with no configuration and is dropped
                    // before any signature check.
                    if (configResultFromDownload.equals(
                                    "Deployment Configuration Not Available.")) {
                        LoggerRegistry.logToSink(LogLevel.INFO.minCode, L,
                                        "Deployment Configuration Not Available.", null);
                        return "";
                    }

                    // Checks the body against the raw salt header value and the joined signature
                    // chunks, using the deployment token.
                    boolean valid = CertificateValidator.verifyCertificateAndPayload(context,
                                    this.token,
                                    configResultFromDownload,
                                    key, signature);

                    if (valid) {
                        // Expiry seconds and signature are saved only for validated downloads;
                        // getDate and getName read them back, which drives the next scheduled
                        // refresh and the sameSignature comparison in setActive.
                        SdkPreferences.putPref(this.context, "LastDSCExpiryTime",
                                               String.valueOf(expiryTime));
                        SdkPreferences.putPref(this.context, "LastSuccessfulDSCSignature",
                                               signature);
                    } else {
                        configResultFromDownload = "";
                        LoggerRegistry.logToSink(LogLevel.INFO.minCode, L,
                                        "Downloaded DSC failed security check.", null);
                    }
                } else {

                    if (checkTimestamp) {
                        configResultFromDownload = "";
                        LoggerRegistry.logToSink(LogLevel.WARNING.minCode, L,
                                        "DSC Download Timestamp Expired", null);
                    } else {
                        configResultFromDownload = "";
                        LoggerRegistry.logToSink(LogLevel.WARNING.minCode, L,
                                        "DSC Download Check Delta Timestamp Error", null);
                    }
                }
            } catch (Exception ex) {
                LoggerRegistry.logToSink(LogLevel.WARNING.minCode, L,
                                "DSC Download Check  Error: " + ex.getMessage(), ex);
                // Any exception, including header parsing failures thrown from parseDscHeaders,
                // ends in an empty result.
                configResultFromDownload = "";
            }

            return configResultFromDownload;
        }

        private URL buildConfigUrl() {
            // Builds the endpoint followed by the token with "_5" appended, plus
            // credentialVersion=1 and algorithmVersion=1 query parameters.
            StringBuilder fullUrl = new StringBuilder()
                            .append(SettingsProvider.getInstance(context).getDscEndpoint())
                                    .append("?token=")
                                    .append(token)
                                    .append("_5").append("&credentialVersion=")
                                    .append(1)
                                    .append("&algorithmVersion=")
                                    .append(1);

            // Stays null when the text is not a valid URL; the error is only logged here.
            URL configUrl = null;
            try {
                configUrl = new URL(fullUrl.toString());
            } catch (Exception e) {
                LoggerRegistry.logToSink(LogLevel.WARNING.minCode, L, e.getMessage(), e);
            }
            return configUrl;
        }
    }

    private static DscHeaders parseDscHeaders(Map<String, List<String>> headers)
                    throws UnsupportedEncodingException {

        DscHeaders dscHeaders = new DscHeaders();
        String downloadTimeString = headers.get("uTimeSeconds").get(0);
        if (downloadTimeString != null) {

            long downloadTime = Long.valueOf(headers.get("uTimeSeconds").get(0));
            dscHeaders.setDownloadTime(downloadTime);
        } else {
            dscHeaders.setDownloadTime(0L);
        }

        String key = headers.get("uTimeSecondsSalt").get(0);
        dscHeaders.setKey(key);
        if (key != null) {
            // The salt header holds Base64 text that decodes as UTF-8 to a decimal count of
            // seconds used as the expiry time; the undecoded value is also kept as the key passed
            // to certificate validation.
            String expiryTimeString = new String(Base64Codec.decode(key), "UTF-8");


            dscHeaders.setExpiryTime(Long.valueOf(expiryTimeString));
        } else {

            dscHeaders.setExpiryTime(0L);
        }

        int cursor = 0;
        StringBuilder chunkSignature = new StringBuilder();

        // Chunks are joined in index order from Signature0, Signature1 and so on until the first
        // missing index, so chunks "ab" and "cd" give "abcd", and a gap stops collection there.
        while (headers.containsKey("Signature" + String.valueOf(cursor))) {
            String sigChunk = headers.get(
                            "Signature" + String.valueOf(cursor))
                                    .get(0);

            if (sigChunk != null) {
                chunkSignature.append(sigChunk);
                cursor++;
            }
        }

        dscHeaders.setSignature(chunkSignature.toString());
        return dscHeaders;
    }

    /**
     * Gets the signature stored from the last successful download.
     */
    @Override
    public final String getName() {
        // Null until a validated download has stored a signature.
        return SdkPreferences.getPref(context, "LastSuccessfulDSCSignature");
    }

    /**
     * Get the expiry time stored from the last successful DSC download.
     */
    @Override
    public final Date getDate() {
        String dateValue = SdkPreferences.getPref(context, "LastDSCExpiryTime");
        Date dscExpiryTime;
        if (dateValue == null) {
            dscExpiryTime = new Date(0);
        } else {
            // The stored value is in seconds, so it is multiplied by 1000 for Date: a stored 1000
            // becomes Date(1,000,000 ms); a missing value gives the epoch, which any current time
            // is after.
            long dscExpiryTimeValue = Long.parseLong(dateValue) * 1000L;
            dscExpiryTime = new Date(dscExpiryTimeValue);
        }
        return dscExpiryTime;
    }


    private static class UpdateMetaStore {

        private static final String META_KEY = "updateManagerMeta";
        private static final String EXPIRY_KEY = "updateManagerExpiry";
        private final SdkRecorder configStore;

        UpdateMetaStore(SdkRecorder configStore) {
            this.configStore = configStore;
        }

        private Date readLastUpdate() {
            String updaterStr = configStore.lookup(META_KEY);
            Date myUpdateTime;
            // Null or empty reads as the epoch; any other text must be a decimal count of
            // milliseconds.
            if (!(updaterStr == null || updaterStr.isEmpty())) {
                long updateTime = Long.parseLong(updaterStr);
                myUpdateTime = new Date(updateTime);
            } else {
                myUpdateTime = new Date(0);
            }
            return myUpdateTime;
        }

        private void writeCurrentTime() {
            String nowAsString = Long.toString(System.currentTimeMillis());
            configStore.put(META_KEY, nowAsString);
        }

        private void resetUpdateMeta() {
            // Stores "0" rather than removing the key, which readLastUpdate also reads back as the
            // epoch.
            final String zeroedOut = Long.toString(0);
            configStore.put(META_KEY, zeroedOut);
        }
    }

    /**
     * Boxed fields stay null until set; parseDscHeaders sets download time and expiry on every
     * path that returns, so downloadConfig can unbox them.
     */
    protected static final class DscHeaders {
        String key;
        Long downloadTime;
        String signature;
        Long expiryTime;

        final Long getDownloadTime() {
            return this.downloadTime;
        }

        final void setDownloadTime(Long downloadTime) {
            this.downloadTime = downloadTime;
        }

        final String getKey() {
            return this.key;
        }

        final void setKey(String key) {
            this.key = key;
        }

        final String getSignature() {
            return this.signature;
        }

        final void setSignature(String signature) {
            this.signature = signature;
        }

        final Long getExpiryTime() {
            return this.expiryTime;
        }

        final void setExpiryTime(Long expiryTime) {
            this.expiryTime = expiryTime;
        }
    }
}

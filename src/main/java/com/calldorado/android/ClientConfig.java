/*
 * Keeps the SDK's client-side settings in one private SharedPreferences file: each getter reads a
 * key with a typed default, and each setter goes through put, which picks the editor call from the
 * value's runtime type and removes the key when given null. Structured values such as searches,
 * the no-show list, purchase data, the client registry, follow-up config and card screens are
 * stored as JSON text and parsed again on every read, so a caller gets a new object each time, and
 * text that will not parse comes back as null or an empty default. Many members are aliases that
 * reach one key, and the short-named server-reply setters write keys prefixed "srv_". Three server
 * values are held only in fields of this object rather than in the file.
 */
package com.calldorado.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.calldorado.android.ui.CardList.CardScreenGroup;
import com.calldorado.data.CclConfig;
import com.calldorado.data.ClientRegistry;
import com.calldorado.data.MapsData;
import com.calldorado.data.NoShowList;
import com.calldorado.data.PackageInfoData;
import com.calldorado.data.PurchaseData;
import com.calldorado.data.Search;
import com.calldorado.data.Setting;

import app.callerid.FollowUpConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The SDK's client-side settings, kept in the shared preferences file "cdo_client_config". Where
 * the code reads one value under several names (getClidInit/getInitClid, the two settings
 * counters, getSetting/getClientSetting, setStaging/setStagingEnabled, getActiveSubs/
 * getActiveSubscriptions, setInitTimestamp/getInitReceiverTime, setInitDone/isSdkInitialized)
 * the names share one key.
 */
public class ClientConfig {

    /**
     * All keys of this class live in this one file, so toString shows every stored value. Other
     * code that opens the same name reads and writes the same keys.
     */
    public static final String PREFS_NAME = "cdo_client_config";
    /**
     * A bundled asset page, which getOptInUrl returns until setOptInUrl stores another address.
     */
    public static final String DEFAULT_OPT_IN_URL = "file:///android_asset/optin16-cdo50/index.html";

    /**
     * Holds the application context when one exists, so a config built from an activity does not
     * keep that activity reachable. getPackageName and getBroadcastPackage use it for their
     * defaults.
     */
    private final Context context;
    private final SharedPreferences prefs;

    public ClientConfig(Context context) {
        // getApplicationContext can return null for some contexts, and then the given context is
        // used as it is.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Opened once here. The platform hands back the same preferences object for the same name
        // in a process, so values written through another ClientConfig are seen here too.
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A null value removes the key, so the getter's default returns. Boolean, Integer, Long and
     * Float go to their typed slots, and anything else, such as a JSONObject or a String, is
     * stored as its toString text. The stored type must match the getter: setCardType turns its
     * int into the text "2" because getCardType reads with getString, and an int stored under that
     * key would make the read throw ClassCastException.
     */
    private void put(String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        // This check comes before the instanceof tests, because null matches none of them and
        // value.toString() would throw.
        if (value == null) editor.remove(key);
        else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else if (value instanceof Float) editor.putFloat(key, (Float) value);
        else editor.putString(key, value.toString());
        // apply updates the in-memory values at once and writes to disk in the background. Each
        // put is its own edit, so a call such as setColors makes three separate writes.
        editor.apply();
    }

    /**
     * These typed readers return the default only when the key is absent. A key stored with
     * another type throws ClassCastException rather than giving the default.
     */
    private boolean bool(String key, boolean def) { return prefs.getBoolean(key, def); }

    private int integer(String key, int def) { return prefs.getInt(key, def); }

    private long lng(String key, long def) { return prefs.getLong(key, def); }

    private String str(String key, String def) { return prefs.getString(key, def); }

    // ---- identity and init ----

    public String getPackageName() { return str("packageName", context.getPackageName()); }

    public void setPackageName(String packageName) { put("packageName", packageName); }

    public String getClid() { return str("clid", null); }

    /** Stamps this app's requests; the reply receivers compare it with senderClidInit. */
    public String getClidInit() {
        // Read first, so that an id generated once is reused on every later call and after
        // restarts.
        String clidInit = str("clidInit", null);
        if (clidInit == null) {
            // A random UUID is created on the first read only. Clearing the key, for example by
            // clearing the app's data, gives a new id on the next call.
            clidInit = UUID.randomUUID().toString();
            put("clidInit", clidInit);
        }
        return clidInit;
    }

    /**
     * The same value and key as getClidInit.
     */
    public String getInitClid() { return getClidInit(); }

    /** "0" until the server has given this installation an id. */
    public String getGuid() { return str("guid", "0"); }

    public void setGuid(String guid) { put("guid", guid); }

    public void setAccountId(String accountId) { put("accountId", accountId); }

    public String getAppId() { return str("appId", null); }

    public void setAppId(String appId) { put("appId", appId); }

    public void setStoreId(String storeId) { put("storeId", storeId); }

    public void setWsf(boolean wsf) { put("wsf", wsf); }

    public boolean isInitAllowed() { return bool("initAllowed", true); }

    public void setInitDone(boolean done) { put("initDone", done); }

    /**
     * Reads the key written by setInitDone, so the two names share one flag that starts false.
     */
    public boolean isSdkInitialized() { return bool("initDone", false); }

    public void setInitTimestamp(long time) { put("initTimestamp", time); }

    /**
     * Reads the key that setInitTimestamp writes; 0 means no timestamp has been stored.
     */
    public long getInitReceiverTime() { return lng("initTimestamp", 0); }

    public void setSdkStartTime(long time) { put("sdkStartTime", time); }

    public long getSdkStartTime() { return lng("sdkStartTime", 0); }

    /** The chain acts only after this date; unset it lies beyond every clock. */
    public Date getStartDate() { return new Date(lng("startDate", Long.MAX_VALUE)); }

    /**
     * date must not be null, because its getTime() is stored as a long. getStartDate defaults to
     * Long.MAX_VALUE milliseconds, a Date far beyond any real clock, so a check that now is after
     * the start date fails until this is called.
     */
    public void setStartDate(Date date) { put("startDate", date.getTime()); }

    public boolean getCfgSrvHandshake() { return bool("cfgSrvHandshake", false); }

    public String getInstallReferrer() { return str("installReferrer", null); }

    public void setInstallReferrer(String referrer) { put("installReferrer", referrer); }

    /**
     * Returns the stored install referrer under a second name.
     */
    public String getReferrer() { return getInstallReferrer(); }

    public void setReferrerStartTime(long time) { put("referrerStartTime", time); }

    public long getReferrerStartTime() { return lng("referrerStartTime", 0); }

    public void setReferrerDuration(long duration) { put("referrerDuration", duration); }

    public String getGoogleReferrerId() { return str("googleReferrerId", null); }

    public void setCampaignId(String campaignId) { put("campaignId", campaignId); }

    public boolean isTenjinEnabled() { return bool("tenjinEnabled", false); }

    public String getTenjinCriterion() { return str("tenjinCriterion", ""); }

    public String getTenjinReference() { return str("tenjinReference", ""); }

    /** A config flag the host sets through Calldorado.a(Context, Bundle), stored under its own key. */
    public void setFlag(String key, boolean value) { put(key, value); }

    /**
     * The priority value as given; b(int) from the server reply also lands here.
     */
    public void setPriority(int priority) { put("priority", priority); }

    public void setBannerState(boolean bannerState) { put("bannerState", bannerState); }

    public void setWicPosition(int position) { put("wicPosition", position); }

    // ---- opt-in ----

    public String getOptInUrl() { return str("optInUrl", DEFAULT_OPT_IN_URL); }

    public void setOptInUrl(String url) { put("optInUrl", url); }

    public boolean isOptInEnabled() { return bool("optInEnabled", true); }

    public boolean isOptInBlocked() { return bool("optInBlocked", false); }

    public boolean isOptInRequired() { return bool("optInRequired", true); }

    public boolean isOptInHandled() { return bool("optInHandled", false); }

    public void setOptInHandled(boolean handled) { put("optInHandled", handled); }

    public boolean isOptinAccepted() { return bool("optinAccepted", false); }

    public void setOptinAccepted(boolean accepted) { put("optinAccepted", accepted); }

    public boolean showOptInDialog() { return bool("showOptInDialog", false); }

    public boolean optinHasBeenShown() { return bool("optinShown", false); }

    /** A user who has not been through the opt-in yet. */
    public boolean isNewUser() { return !isOptInHandled(); }

    public boolean isEeaTermsAccepted() { return bool("eeaTermsAccepted", false); }

    public void setEeaTermsAccepted(boolean accepted) { put("eeaTermsAccepted", accepted); }

    public boolean isEeaMode() { return bool("eeaMode", false); }

    public void setEeaMode(boolean eeaMode) { put("eeaMode", eeaMode); }

    /**
     * Opening the opt-in also sets optinShown. Closing it leaves optinShown as it was, so
     * optinHasBeenShown stays true once the screen has been shown, because no method here resets
     * it.
     */
    public void setOptInShowing(boolean showing) {
        put("optInShowing", showing);
        if (showing) put("optinShown", true);
    }

    public void setOptInStartTime(long time) { put("optInStartTime", time); }

    public long getOptInStartTime() { return lng("optInStartTime", 0); }

    public void setOptInCreateTime(long time) { put("optInCreateTime", time); }

    public long getOptInCreateTime() { return lng("optInCreateTime", 0); }

    public void setOptInLoadedTime(long time) { put("optInLoadedTime", time); }

    public long getOptInLoadedTime() { return lng("optInLoadedTime", 0); }

    public void setLoadingFlag(boolean loading) { put("loadingFlag", loading); }

    public boolean usePrimaryLoadingTexts() { return bool("primaryLoadingTexts", true); }

    // ---- caller-ID settings ----

    /** The settings the user chose; all screens on until something is stored. */
    public Setting getSetting() { return Setting.fromString(str("setting", null)); }

    public Setting getClientSetting() { return getSetting(); }

    /**
     * A null setting removes the key, so getSetting goes back to Setting.fromString(null).
     */
    public void setSetting(Setting setting) { put("setting", setting == null ? null : setting.toString()); }

    /** The settings the server allows; all on until the server sends its own. */
    public Setting getServerSetting() { return Setting.fromString(str("serverSetting", null)); }

    /**
     * Starts at 0. getSettingUpdateCount and setSettingUpdateCount reach this same key.
     */
    public int getSettingsChangeCount() { return integer("settingsChangeCount", 0); }

    public void setSettingsChangeCount(int count) { put("settingsChangeCount", count); }

    /** The change count of the settings that the last config request carried. */
    public int getSettingsSentCount() { return integer("settingsSentCount", 0); }

    public void setSettingsSentCount(int count) { put("settingsSentCount", count); }

    /**
     * An alias of getSettingsChangeCount, not of getSettingsSentCount.
     */
    public int getSettingUpdateCount() { return getSettingsChangeCount(); }

    public void setSettingUpdateCount(int count) { setSettingsChangeCount(count); }

    // ---- call handling ----

    public boolean isBlockingEnabled() { return bool("blockingEnabled", true); }

    /** 0 no blocking, 1 blocking when enabled, 2 always. */
    public int getBlockMode() { return integer("blockMode", 1); }

    /**
     * Defaults to the text "HangUp" until setBlockType stores another type name.
     */
    public String getBlockType() { return str("blockType", "HangUp"); }

    public void setBlockType(String blockType) { put("blockType", blockType); }

    public boolean isBlockHiddenNumbers() { return bool("blockHiddenNumbers", false); }

    public void setBlockHiddenNumbers(boolean block) { put("blockHiddenNumbers", block); }

    public boolean isBlockInternationalNumbers() { return bool("blockInternationalNumbers", false); }

    public void setBlockInternationalNumbers(boolean block) { put("blockInternationalNumbers", block); }

    public boolean isBlockTypeChangeAllowed() { return bool("blockTypeChangeAllowed", true); }

    public boolean isNumberBlocked() { return bool("numberBlocked", false); }

    public void setNumberBlocked(boolean blocked) { put("numberBlocked", blocked); }

    public String getBroadcastPackage() { return str("broadcastPackage", context.getPackageName()); }

    /**
     * Returns true until setFirstHiddenBroadcastSent has been called. No method here clears the
     * flag, so the broadcast is marked as sent only once per installation.
     */
    public boolean shouldSendFirstHiddenBroadcast() { return !bool("firstHiddenBroadcastSent", false); }

    public void setFirstHiddenBroadcastSent() { put("firstHiddenBroadcastSent", true); }

    /**
     * Works like the hidden-number flag above, but under its own key.
     */
    public boolean shouldSendFirstDeclinedForeignBroadcast() { return !bool("firstDeclinedForeignBroadcastSent", false); }

    public void setFirstDeclinedForeignBroadcastSent() { put("firstDeclinedForeignBroadcastSent", true); }

    /**
     * -1 is the stored-nothing value, since real ring volumes start at 0.
     */
    public int getSavedRingVolume() { return integer("savedRingVolume", -1); }

    public void setSavedRingVolume(int volume) { put("savedRingVolume", volume); }

    /**
     * Defaults to 10000 ms, which is 10 seconds.
     */
    public long getNoAnswerTimeoutMs() { return lng("noAnswerTimeoutMs", 10000); }

    /**
     * Defaults to 3 * 60 * 60 = 10800 seconds, which is three hours.
     */
    public long getMaxCallDurationSec() { return lng("maxCallDurationSec", 3 * 60 * 60); }

    /**
     * Defaults to 30000 ms, which is 30 seconds.
     */
    public long getServerTimeoutMs() { return lng("serverTimeoutMs", 30000); }

    /** -1 means no after-call screen is shown. */
    public int getWaitForSmsTime() { return integer("waitForSmsTime", 0); }

    public void setServerSearchState(int state) { put("serverSearchState", state); }

    // ---- search results (stored as JSON; each get gives a fresh copy) ----

    /** The server's answer for the current call; setSearch stores into the same slot. */
    public Search getPrimarySearch() { return searchAt("primarySearch"); }

    /**
     * The search's JSON is stored as text through put's toString branch, and getPrimarySearch
     * parses a new Search from it on each call. Changing a returned Search therefore changes
     * nothing stored until it is passed back in here.
     */
    public void setPrimarySearch(Search search) { put("primarySearch", Search.toJson(search)); }

    /**
     * Writes the same key as setPrimarySearch.
     */
    public void setSearch(Search search) { setPrimarySearch(search); }

    /** The result from the device's own contacts for the current call. */
    public Search getSecondarySearch() { return searchAt("secondarySearch"); }

    /**
     * Stored apart from the primary search, so setting one leaves the other as it was.
     */
    public void setSecondarySearch(Search search) { put("secondarySearch", Search.toJson(search)); }

    /**
     * Returns null both when the key is absent and when its text is not a JSON object, so callers
     * cannot tell the two cases apart.
     */
    private Search searchAt(String key) {
        JSONObject json = json(key);
        return json == null ? null : Search.fromJson(json);
    }

    /**
     * A JSONException from bad stored text is swallowed and reported as null, like a missing key.
     */
    private JSONObject json(String key) {
        String text = str(key, null);
        try {
            return text == null ? null : new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Stored as a JSON array rather than an object, so it is parsed here and not through json().
     */
    public NoShowList getNoShowList() {
        String text = str("noShowList", null);
        try {
            return text == null ? null : NoShowList.fromJson(new JSONArray(text));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * A null list removes the key, and getNoShowList then returns null.
     */
    public void setNoShowList(NoShowList list) { put("noShowList", list == null ? null : NoShowList.toJson(list)); }

    public PurchaseData getPurchaseData() {
        JSONObject json = json("purchaseData");
        return json == null ? null : PurchaseData.fromJson(json);
    }

    /**
     * Works like setNoShowList: null removes the key, and the text comes back through json().
     */
    public void setPurchaseData(PurchaseData data) { put("purchaseData", data == null ? null : PurchaseData.toJson(data)); }

    /** The other apps with the SDK on this device, as the PACEMAKER broadcasts tell them. */
    public ClientRegistry getClientRegistry() {
        JSONObject json = json("clientRegistry");
        return json == null ? null : ClientRegistry.fromJson(json);
    }

    /**
     * A null registry removes the stored registry, and getClientRegistry then returns null.
     */
    public void setClientRegistry(ClientRegistry registry) {
        put("clientRegistry", registry == null ? null : ClientRegistry.toJson(registry));
    }

    public boolean isManualSearch() { return bool("manualSearch", false); }

    public boolean isManualSearchLogEnabled() { return bool("manualSearchLog", false); }

    public boolean isDemoMode() { return bool("demoMode", false); }

    public void setDemoMode(boolean demoMode) { put("demoMode", demoMode); }

    public void setCallHistory(String history) { put("callHistory", history); }

    public void setLastCallHistoryMessage(String message) { put("lastCallHistoryMessage", message); }

    // ---- overlay and after-call screen ----

    public String getWicType() { return str("wicType", ""); }

    /** Seconds the overlay stays after the call; 0 uses XMLAttributes.getShowDelay(). */
    public int getWicDelay() { return integer("wicDelay", 0); }

    public void setRecording(boolean recording) { put("recording", recording); }

    public boolean isBusiness() { return bool("business", false); }

    public boolean isShowBusinessIcon() { return bool("showBusinessIcon", false); }

    public String getCardOptions() { return str("cardOptions", "phone,message,quicksms,contact,remind,share,settings"); }

    public String getCardType() { return str("cardType", ""); }

    /**
     * Stored as text so that getCardType, which reads a String, can read it. For example, 3 is
     * stored as "3", and getCardType returns the empty string until something is set.
     */
    public void setCardType(int cardType) { put("cardType", String.valueOf(cardType)); }

    public boolean isCardActionsEnabled() { return bool("cardActionsEnabled", true); }

    /**
     * Read through prefs directly because there is no float helper; -1 means no position has been
     * saved.
     */
    public float getBadgeRawY() { return prefs.getFloat("badgeRawY", -1); }

    public void setBadgeRawY(float y) { put("badgeRawY", y); }

    public int getBadgeY() { return integer("badgeY", 0); }

    public void setBadgeY(int y) { put("badgeY", y); }

    public long getCallLogCardTimestamp() { return lng("callLogCardTimestamp", 0); }

    public void setCallLogCardTimestamp(long time) { put("callLogCardTimestamp", time); }

    public int getCallLogCardShownCount() { return integer("callLogCardShownCount", 0); }

    public void setCallLogCardShownCount(int count) { put("callLogCardShownCount", count); }

    public boolean isCallLogCardTimeout() { return bool("callLogCardTimeout", false); }

    public void setCallLogCardTimeout(boolean timeout) { put("callLogCardTimeout", timeout); }

    public long getNewsTimestamp() { return lng("newsTimestamp", 0); }

    public void setNewsTimestamp(long time) { put("newsTimestamp", time); }

    public int getNewsIndex() { return integer("newsIndex", 0); }

    public void setNewsIndex(int index) { put("newsIndex", index); }

    /** The RSS feed of the after-call news card; empty shows no news card. */
    public String getNewsFeedUrl() { return str("newsFeedUrl", ""); }

    public void setNewsFeedUrl(String url) { put("newsFeedUrl", url); }

    /** The follow-up screens of a server reply; the after-call screen reads them back. */
    public void a(FollowUpConfig followUpConfig) { put("followUpConfig", FollowUpConfig.toJson(followUpConfig)); }

    /**
     * An absent key is read as the text "{}", so it is parsed as an empty object. Stored text that
     * will not parse gives a new FollowUpConfig instead of an exception.
     */
    public FollowUpConfig getFollowUpConfig() {
        try {
            return FollowUpConfig.fromJson(new JSONObject(str("followUpConfig", "{}")));
        } catch (JSONException e) {
            return new FollowUpConfig();
        }
    }

    public String getAftercallCreatedAt() { return str("aftercallCreatedAt", null); }

    public int getLoadType() { return integer("loadType", 0); }

    // ---- colours (the host sets three through Calldorado.a(Context, int, int, int)) ----

    public void setColors(int iconColor, int gradientStartColor, int accentColor) {
        // These are three separate puts, each with its own apply, so a reader running in between
        // may see only some of the new colours.
        put("iconColor", iconColor);
        put("gradientStartColor", gradientStartColor);
        put("accentColor", accentColor);
    }

    /**
     * Defaults to white. getCallerInfoTextColor returns this same value.
     */
    public int getIconColor() { return integer("iconColor", Color.WHITE); }

    public int getCallerInfoTextColor() { return getIconColor(); }

    /**
     * The default is parsed from hex text on each call while nothing is stored.
     * getNativeColorStart is an alias of this getter.
     */
    public int getGradientStartColor() { return integer("gradientStartColor", Color.parseColor("#a5cafb")); }

    public int getNativeColorStart() { return getGradientStartColor(); }

    /**
     * One stored colour serves four getters: the accent, the gradient end, the check box and the
     * native end colour.
     */
    public int getAccentColor() { return integer("accentColor", Color.parseColor("#317ee4")); }

    public int getGradientEndColor() { return getAccentColor(); }

    public int getCheckBoxColor() { return getAccentColor(); }

    public int getNativeColorEnd() { return getAccentColor(); }

    public String getCustomSmsIconColor() { return str("customSmsIconColor", null); }

    public String getCustomCircleBorderColor() { return str("customCircleBorderColor", null); }

    public String getCustomColor() { return str("customColor", null); }

    // ---- premium and ads ----

    /** Ads show unless a purchase switched them off. */
    public boolean isAdsEnabled() { return bool("adsEnabled", true); }

    public String getOwnedItems() { return str("ownedItems", ""); }

    public String getActiveSubscriptions() { return str("activeSubscriptions", ""); }

    /**
     * An alias that reads the same key.
     */
    public String getActiveSubs() { return getActiveSubscriptions(); }

    public String getAppSku() { return str("appSku", ""); }

    public long getDebugAdTimeout() { return lng("debugAdTimeout", 0); }

    public void setDebugAdTimeout(long timeout) { put("debugAdTimeout", timeout); }

    public void setCustomWaterfallEnabled(boolean enabled) { put("customWaterfallEnabled", enabled); }

    public void setCacheSizeOverride(int size) { put("cacheSizeOverride", size); }

    /** The debug screens' cache size; 0 leaves the server's. */
    public int getCacheSizeOverride() { return integer("cacheSizeOverride", 0); }

    /** How many loaded ads the ad service keeps ready, as the server says. */
    public int getCacheSize() { return integer("cacheSize", 2); }

    public void setCacheSize(int size) { put("cacheSize", size); }

    public int getFanLayout() { return integer("fanLayout", 0); }

    public void setFanLayout(int layout) { put("fanLayout", layout); }

    // ---- servers, stats and debug ----

    public boolean isStaging() { return bool("staging", false); }

    public void setStaging(boolean staging) { put("staging", staging); }

    /**
     * Writes the same key as setStaging.
     */
    public void setStagingEnabled(boolean staging) { setStaging(staging); }

    public void setStatsUrl(String url) { put("statsUrl", url); }

    /**
     * The default reads CalldoradoApplication.statsUrl at call time, so a change to that static
     * field shows here until setStatsUrl stores an address of its own.
     */
    public String getStatsUrl() { return str("statsUrl", CalldoradoApplication.statsUrl); }

    public void setEndpointFlag(boolean flag) { put("endpointFlag", flag); }

    /**
     * Stored as a long count of seconds.
     */
    public void setStatTimer(long seconds) { put("statTimer", seconds); }

    /** Which statistics categories are logged; read by LoggingConfig. */
    public String getStatsLogging() { return str("statsLogging", ""); }

    /**
     * Defaults to 500 rows.
     */
    public int getStatsRowLimit() { return integer("statsRowLimit", 500); }

    public boolean isDebugConfig() { return bool("debugConfig", false); }

    public void setDebugConfig(boolean debugConfig) { put("debugConfig", debugConfig); }

    /** Where the debug screens fetch and send the debug config. */
    public String getDebugConfigUrl() { return str("debugConfigUrl", "https://debugconf.example/api/rootObject"); }

    public void setDebugConfigUrl(String url) { put("debugConfigUrl", url); }

    public void setConfigLoaded(boolean loaded) { put("configLoaded", loaded); }

    public void setConfigValid(boolean valid) { put("configValid", valid); }

    public int getDummyHttpCode() { return integer("dummyHttpCode", 0); }

    public void setDummyHttpCode(int code) { put("dummyHttpCode", code); }

    public String getTimeApi() { return str("timeApi", null); }

    public String getTimeBroadcast() { return str("timeBroadcast", null); }

    public boolean getClientBase() { return bool("clientBase", false); }

    public boolean getTutelaFromServer() { return bool("tutelaFromServer", false); }

    public void setTutelaFromServer(boolean on) { put("tutelaFromServer", on); }

    public boolean getTutelaFromClient() { return bool("tutelaFromClient", false); }

    public boolean getMarsMediaFromServer() { return bool("marsMediaFromServer", false); }

    public boolean getMarsMediaFromClient() { return bool("marsMediaFromClient", false); }

    public boolean getTenjinFromServer() { return bool("tenjinFromServer", false); }

    public boolean getTenjinFromClient() { return bool("tenjinFromClient", false); }

    public boolean getP3FromServer() { return bool("p3FromServer", false); }

    public boolean getP3FromClient() { return bool("p3FromClient", false); }

    /** The server's web settings as a JSON object text; the *WebKey getters name entries in it. */
    public String getWebSettings() { return str("webSettings", "{}"); }

    /**
     * The default names an entry in the web settings object; the two getters below work the same
     * way with their own names.
     */
    public String getTutelaWebKey() { return str("tutelaWebKey", "tutela"); }

    public String getMarsMediaWebKey() { return str("marsMediaWebKey", "marsmedia"); }

    public String getP3WebKey() { return str("p3WebKey", "p3"); }

    // ---- values from the server reply (ServerReplyReceiver), each under its own key unless a
    // descriptive member above holds the same value; no-argument calls count under their own key ----
    private CclConfig cclConfig;

    /**
     * Like cclConfig, this is held only in a field rather than in the preferences. A new
     * ClientConfig, such as one made by a new core instance, starts with it null.
     */
    private MapsData mapsData;

    private PackageInfoData packageInfoData;

    /**
     * The letter overloads store each parameter type under its own key, so A(String), A(boolean)
     * and A(int) write srv_A_String, srv_A_boolean and srv_A_int and do not overwrite one another.
     * Upper and lower case letters also give different keys.
     */
    public void A(String value) { put("srv_A_String", value); }

    public void A(boolean value) { put("srv_A_boolean", value); }

    public void A(int value) { put("srv_A_int", value); }

    /**
     * The group's JSON is stored as text, and a null group removes the key.
     */
    public void a(CardScreenGroup group) { put("cardScreenGroup", group == null ? null : CardScreenGroup.toJson(group).toString()); }

    /** The card screens of a server reply; the after-call screen builds its card list from them. */
    public CardScreenGroup getCardScreenGroup() {
        // As with the follow-up config, an absent key parses as "{}", and bad text gives a new
        // CardScreenGroup.
        try {
            return CardScreenGroup.fromJson(new JSONObject(str("cardScreenGroup", "{}")));
        } catch (JSONException e) {
            return new CardScreenGroup();
        }
    }

    /**
     * Kept in memory only, and aj() returns it.
     */
    public void a(CclConfig cclConfig) { this.cclConfig = cclConfig; }

    /**
     * Delegates to setStartDate, so the server's date and l() share the startDate key.
     */
    public void a(Date date) { setStartDate(date); }

    public void a(MapsData mapsData) { this.mapsData = mapsData; }

    /**
     * Writes the same key as setNoShowList, so getNoShowList returns the server's list.
     */
    public void a(NoShowList list) { setNoShowList(list); }

    public void a(PackageInfoData packageInfoData) { this.packageInfoData = packageInfoData; }

    public void a(PurchaseData data) { setPurchaseData(data); }

    /**
     * Writes serverSetting, the key read by getServerSetting, and not the user's setting key.
     */
    public void a(Setting setting) { put("serverSetting", setting == null ? null : setting.toString()); }

    public void a(String value) { put("srv_a_String", value); }

    public void a(boolean value) { put("srv_a_boolean", value); }

    public void a(int value) { put("srv_a_int", value); }

    public void aa(boolean value) { put("srv_aa_boolean", value); }

    public CclConfig aj() { return cclConfig; }

    /**
     * Reads srv_ak, which q(int) writes; the value is 0 until then.
     */
    public int ak() { return integer("srv_ak", 0); }

    /**
     * Reads srv_al, which r(int) writes; the value is 0 until then.
     */
    public int al() { return integer("srv_al", 0); }

    /**
     * Adds one to a stored count. apply updates memory before the next read, so two calls in a row
     * take it from 0 to 1 and then to 2. bs(), cU(), h() and i() count the same way under their
     * own keys.
     */
    public void ax() { put("srv_ax", integer("srv_ax", 0) + 1); }

    public void B(String value) { put("srv_B_String", value); }

    public void B(boolean value) { put("srv_B_boolean", value); }

    public void C(boolean value) { put("srv_C_boolean", value); }

    public void B(int value) { put("srv_B_int", value); }

    public void b(boolean value) { put("srv_b_boolean", value); }

    /**
     * The server's priority goes to the same key as setPriority.
     */
    public void b(int priority) { setPriority(priority); }

    /** The debug screens' "Debug config": a server config not from the debug config is skipped. */
    public boolean bC() { return isDebugConfig(); }

    public void bs() { put("srv_bs", integer("srv_bs", 0) + 1); }

    public String bt() { return str("srv_bt", ""); }

    /**
     * Reads srv_bv, which is written by F(boolean) and not by a method named bv.
     */
    public boolean bv() { return bool("srv_bv", false); }

    public void c(boolean value) { put("srv_c_boolean", value); }

    public long cS() { return lng("srv_cS", 0); }

    public void cU() { put("srv_cU", integer("srv_cU", 0) + 1); }

    /**
     * Reads srv_cZ, which p(long) writes; the value is 0 until then.
     */
    public long cZ() { return lng("srv_cZ", 0); }

    public void D(boolean value) { put("srv_D_boolean", value); }

    public void d(String value) { put("srv_d_String", value); }

    public void d(boolean value) { put("srv_d_boolean", value); }

    public void E(boolean value) { put("srv_E_boolean", value); }

    public void e(String value) { put("srv_e_String", value); }

    public void e(boolean value) { put("srv_e_boolean", value); }

    public void e(int value) { put("srv_e_int", value); }

    public void F(int value) { put("srv_F_int", value); }

    /**
     * Unlike the other boolean setters, this writes srv_bv, the key that bv() reads.
     */
    public void F(boolean value) { put("srv_bv", value); }

    public void f(String value) { put("srv_f_String", value); }

    public void f(boolean value) { put("srv_f_boolean", value); }

    public void f(int value) { put("srv_f_int", value); }

    public void G(boolean value) { put("srv_G_boolean", value); }

    public void G(int value) { put("srv_G_int", value); }

    public void g(boolean value) { put("srv_g_boolean", value); }

    public void g(int value) { put("srv_g_int", value); }

    public void H(boolean value) { put("srv_H_boolean", value); }

    public void h() { put("srv_h", integer("srv_h", 0) + 1); }

    public void h(String value) { put("srv_h_String", value); }

    public void h(boolean value) { put("srv_h_boolean", value); }

    public void I(boolean value) { put("srv_I_boolean", value); }

    public void i() { put("srv_i", integer("srv_i", 0) + 1); }

    public void i(boolean value) { put("srv_i_boolean", value); }

    public void J(boolean value) { put("srv_J_boolean", value); }

    public void j(boolean value) { put("srv_j_boolean", value); }

    public void K(boolean value) { put("srv_K_boolean", value); }

    public void k(String value) { put("srv_k_String", value); }

    /**
     * Writes cfgSrvHandshake, the key that getCfgSrvHandshake reads.
     */
    public void k(boolean handshake) { put("cfgSrvHandshake", handshake); }

    /**
     * Returns the same Date as getStartDate, read from the startDate key.
     */
    public Date l() { return getStartDate(); }

    public void l(String value) { put("srv_l_String", value); }

    public void l(boolean value) { put("srv_l_boolean", value); }

    public void l(int value) { put("srv_l_int", value); }

    public void M(boolean value) { put("srv_M_boolean", value); }

    public void m(String value) { put("srv_m_String", value); }

    public void m(boolean value) { put("srv_m_boolean", value); }

    public void N(boolean value) { put("srv_N_boolean", value); }

    public void n(String value) { put("srv_n_String", value); }

    public void o(boolean value) { put("srv_o_boolean", value); }

    public void o(int value) { put("srv_o_int", value); }

    public void P(boolean value) { put("srv_P_boolean", value); }

    public void p(int value) { put("srv_p_int", value); }

    /**
     * Java picks the overload from the argument's type: p(5) goes to p(int) and writes srv_p_int,
     * while p(5L) comes here and writes srv_cZ.
     */
    public void p(long time) { put("srv_cZ", time); }

    public void Q(boolean value) { put("srv_Q_boolean", value); }

    public void q(String value) { put("srv_q_String", value); }

    /**
     * Writes srv_ak, the key that ak() reads.
     */
    public void q(int value) { put("srv_ak", value); }

    public void R(String value) { put("srv_R_String", value); }

    /** The server's last reply as ServerReplyReceiver stored it (R), or null. */
    public String getServerReply() { return str("srv_R_String", null); }

    public void R(boolean value) { put("srv_R_boolean", value); }

    public void R(int value) { put("srv_R_int", value); }

    public void r(boolean value) { put("srv_r_boolean", value); }

    /**
     * Writes srv_al, the key that al() reads.
     */
    public void r(int value) { put("srv_al", value); }

    public void S(boolean value) { put("srv_S_boolean", value); }

    public void s(boolean value) { put("srv_s_boolean", value); }

    public void s(int value) { put("srv_s_int", value); }

    public void T(boolean value) { put("srv_T_boolean", value); }

    public void t(String value) { put("srv_t_String", value); }

    public void t(boolean value) { put("srv_t_boolean", value); }

    public void t(int value) { put("srv_t_int", value); }

    public void u(boolean value) { put("srv_u_boolean", value); }

    public void v(boolean value) { put("srv_v_boolean", value); }

    public void v(int value) { put("srv_v_int", value); }

    public void W(boolean value) { put("srv_W_boolean", value); }

    public void W(int value) { put("srv_W_int", value); }

    public void w(boolean value) { put("srv_w_boolean", value); }

    public void w(int value) { put("srv_w_int", value); }

    public void x(String value) { put("srv_x_String", value); }

    public void x(boolean value) { put("srv_x_boolean", value); }

    public void x(int value) { put("srv_x_int", value); }

    public void y(String value) { put("srv_y_String", value); }

    public void z(boolean value) { put("srv_z_boolean", value); }

    /**
     * Writes loadType, the key that getLoadType reads; the value is 0 until then.
     */
    public void z(int loadType) { put("loadType", loadType); }

    /** The stored values by name, as the debug screens show the client config. */
    @Override
    public String toString() { return "ClientConfig" + new TreeMap<>(prefs.getAll()); }
}

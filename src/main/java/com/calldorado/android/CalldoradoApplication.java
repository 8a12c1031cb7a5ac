package com.calldorado.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import app.callerid.CallEvent;
import app.callerid.ScreenPrefs;
import callerid.UserStore;

import com.calldorado.analytics.StatsManager;
import com.calldorado.android.ad.AdConfig;
import com.calldorado.android.ui.wic.WICController;
import com.calldorado.permissions.CalldoradoPermissionHandler;
import com.calldorado.util.CalldoradoUtils;
import com.calldorado.util.PermissionUtil;

import java.util.Arrays;
import java.util.List;

/**
 * The SDK's core: one instance per application, holding the SDK's stores. It is not the Android
 * Application (that is the host's). The code reaches it as get, getInstance, getCore and b; all
 * give the same instance.
 */
public class CalldoradoApplication {

    public static final String SDK_VERSION = "1.0";

    /** The caller-ID server; the debug screens switch it between production and staging. */
    public static String serverUrl = "https://traffic.example";

    /** Where the statistics go while the debug screens have set no other address. */
    public static String statsUrl = "https://stats.example/r/Report.ashx";

    private static CalldoradoApplication instance;

    private final Context context;
    private final ClientConfig clientConfig;
    private ScreenPrefs screenPrefs;
    private AdSettings2 adSettings;
    private AdConfig adConfig;
    private StatsManager statsManager;
    private WICController wic;
    private final CallEvent callEvent = new CallEvent();
    private final ConfigSteps configSteps = new ConfigSteps();

    private CalldoradoApplication(Context context) {
        this.context = context;
        this.clientConfig = new ClientConfig(context);
    }

    public static synchronized CalldoradoApplication getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != appContext) {
            instance = new CalldoradoApplication(appContext);
        }
        return instance;
    }

    public static CalldoradoApplication get(Context context) { return getInstance(context); }

    public static CalldoradoApplication getCore(Context context) { return getInstance(context); }

    public static CalldoradoApplication b(Context context) { return getInstance(context); }

    public ClientConfig getClientConfig() { return clientConfig; }

    public ClientConfig getConfig() { return clientConfig; }

    public ClientConfig getConfigs() { return clientConfig; }

    public ClientConfig h() { return clientConfig; }

    /** The colours the SDK's screens use; they are kept with the rest of the client config. */
    public ClientConfig getColorScheme() { return clientConfig; }

    /** The screen priority and the legacy spid, and the effective Setting. */
    public synchronized ScreenPrefs getScreenPrefs() {
        if (screenPrefs == null) screenPrefs = new ScreenPrefs(context);
        return screenPrefs;
    }

    public ScreenPrefs i() { return getScreenPrefs(); }

    /** The effective Setting comes from ScreenPrefs. */
    public ScreenPrefs getSettingProvider() { return getScreenPrefs(); }

    public String getSdkVersion() { return SDK_VERSION; }

    public UserStore getUserStore() { return new UserStore(context); }

    /** The store of the reply parts for the partner features (AI sync, AI actions, P3). */
    public ServerDataManager d() { return new ServerDataManager(context); }

    /** The app that started the SDK from its screen (the host activity), null when the system started it. */
    public String getHostApp(Context context) {
        Activity host = CalldoradoPermissionHandler.getHostActivity();
        return host == null ? null : host.getPackageName();
    }

    /** The caller-ID overlay; one per application. */
    /** The current call's state, one object for the application. */
    public CallEvent getCallEvent() { return callEvent; }

    /** The current call; its number is the one to scrape. */
    public CallEvent u() { return callEvent; }

    /** The steps run after a server config (a(), b(), c()) and after a search (a(Context)). */
    public ConfigSteps b() { return configSteps; }

    public ConfigSteps c() { return configSteps; }

    public CallEvent getCallSession() { return callEvent; }

    public CallEvent getCallData() { return callEvent; }

    public synchronized WICController getWic() {
        if (wic == null) wic = new WICController(context);
        return wic;
    }

    /** The system's call state (getCallState()) as the overlay reads it. */
    public TelephonyManager getPhoneStateHelper() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** Serves the code that calls it AdSettings and the code that calls it AdSettings2. */
    public synchronized AdSettings2 getAdSettings() {
        if (adSettings == null) adSettings = new AdSettings2(context);
        return adSettings;
    }

    /** The ad zones; the code also reaches them as the ad container and the ad profile manager. */
    public synchronized AdConfig getAdConfig() {
        if (adConfig == null) adConfig = new AdConfig(context);
        return adConfig;
    }

    public AdConfig getAdContainer() { return getAdConfig(); }

    public AdConfig getAdProfileManager() { return getAdConfig(); }

    public synchronized StatsManager getStatsManager() {
        if (statsManager == null) statsManager = new StatsManager();
        return statsManager;
    }

    /** The caller-ID features need at least the phone state. */
    public boolean hasPermissions() { return PermissionUtil.hasPermission(context, Manifest.permission.READ_PHONE_STATE); }

    /** The EEA terms apply: EEA mode is on and the device's country is in the EEA. */
    public boolean isInEea() {
        return CalldoradoUtils.isEeaModeEnabled(context) && CalldoradoUtils.isCountryInEea(context);
    }

    /** The loading screen before the opt-in covers the host screen rather than dimming it. */
    public boolean isLoadingScreenOpaque() { return true; }

    /** Numbers no caller-ID screen may follow. */
    public List<String> getEmergencyNumbers(Context context) {
        return Arrays.asList("112", "911", "999", "000", "110", "118", "119", "08");
    }
}

package com.pritavex.sdk.framework;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Gets the current SIM configuration by wrapping the underlying host API
 */
class SimManager
{
    /**
     * Reads the current SIM setup, choosing an API path by Android version: single SIM, dual SIM
     * on 5.x to 8.1, or per-subscription on 9 and above.
     */
    private static final String TAG = "TUSimManager";
    /**
     * Read once per process. Every version branch below compares against this value.
     */
    private static final int SDK_VERSION = android.os.Build.VERSION.SDK_INT;
    /**
     * Slots 0 to 2 are probed on the slot-scanning path.
     */
    private static final int MAX_SIM_SLOTS = 3;

    /* Hold on to the context for various methods */
    private Context context = null;

    private int activeSimCount = 0;
    /*
     * This is the number of phones supported by the device hardware
     */
    private int phoneCount = 0;
    private int defaultDataPhoneId = 0;
    private int defaultVoicePhoneId = 0;
    /**
     * -1 means no default data subscription is known. On Android 9 and above it also blocks
     * building a subscription config.
     */
    private int defaultDataSubscriptionId = -1;

    /* True for android versions above Lollipop.
     */
    private boolean dualSimCapable = SDK_VERSION > Build.VERSION_CODES.LOLLIPOP;

    /* Whether the phone state permission is granted.
     * This controls whether we have access to certain API calls.
     */
    private boolean hasPhonePermission = false;

    private SimConfig currentSim = new SimConfig();

    protected SimManager(Context context)
    {
        /*
         * Store the context so we can
         * reuse it as needed
         */
        this.context = context;
        // The constructor refreshes immediately, so getters return real values as soon as it
        // returns.
        refreshSimInfo();
    }

    /**
     * Refreshes the current SIM information and the number of SIMs detected on the device.
     */
    protected void refreshSimInfo()
    {
        try
        {
            // Get the current configuration from the SIM and store it here
            activeSimCount = 0;
            phoneCount = 0;

            if (SDK_VERSION >= Build.VERSION_CODES.LOLLIPOP)
            {
                // Android 5.0 and above

                TelephonyManager tm =
                    (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);

                if (tm != null)
                {
                    readPhoneCount(tm);
                }
                else
                {
                    // TelephonyManager is null, fall back to one
                    phoneCount = 1;
                }

                if (phoneCount < 2)
                {
                    // Single phone
                    currentSim = new SimConfig(context);

                    // A positive MNC is taken as the sign that a SIM is loaded.
                    if (currentSim.getMnc2() > 0)
                    {
                        // The SIM is loaded
                        activeSimCount = 1;
                    }
                }
                else
                {
                    // Dual SIM phone

                    // Check the permissions before proceeding
                    hasPhonePermission =
                        UtilityFunctions.isPhoneStatePermissionGranted(context);

                    List<SubscriptionInfo> subList = null;

                    // On 5.0 exactly, no defaults are read, so defaultDataPhoneId stays at its
                    // last value (initially 0) when the current SIM is selected.
                    if (SDK_VERSION > Build.VERSION_CODES.LOLLIPOP)
                    {
                        // Android 5.1 and above

                        SubscriptionManager manager = (SubscriptionManager) context
                            .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

                        readDefaultSubscriptions(manager);

                        // Android 9 and above returns early. The slot scan is skipped, and every
                        // phone is counted as active once a subscription config is built.
                        if (SDK_VERSION > Build.VERSION_CODES.O_MR1)
                        {
                            // Android 9 and above, use new TelephonyManager APIs
                            if (tm != null)
                            {
                                if (defaultDataSubscriptionId != -1)
                                {
                                    TelephonyManager subTm = tm
                                        .createForSubscriptionId(defaultDataSubscriptionId);
                                    if (subTm != null)
                                    {
                                        // We have the active subscription
                                        currentSim = new SimConfig(subTm, hasPhonePermission,
                                            defaultDataSubscriptionId);
                                        activeSimCount = phoneCount;
                                    }
                                    else
                                    {
                                        currentSim = new SimConfig();
                                    }
                                }
                                else
                                {
                                    currentSim = new SimConfig();
                                }
                            }
                            else
                            {
                                currentSim = new SimConfig();
                            }
                            return;
                        }
                        // Android 5.1 - 8.1
                        // Try to get the Active Subscription Info list.
                        try
                        {
                            if (hasPhonePermission)
                            {
                                subList =
                                    manager != null ? manager
                                        .getActiveSubscriptionInfoList() : null;
                            }
                        }
                        catch (Exception ex)
                        {
                            LoggerRegistry.logToSink(LogLevel.INFO.minCode, TAG,
                                "GetActiveSubscriptionInfoList threw exception: ", ex);
                            // Map the exception to the nullify the subscription list
                            hasPhonePermission = false;
                            subList = null;
                        }
                    }

                    List<SimConfig> simList = new ArrayList<SimConfig>();
                    // Check if a valid SIM is present in each
                    for (int slot = 0; slot < MAX_SIM_SLOTS; slot++)
                    {
                        int simState;
                        if (SDK_VERSION > Build.VERSION_CODES.N_MR1)
                        {
                            // Android 8.0 and above
                            simState = tm.getSimState(slot);
                        }
                        else
                        {
                            // Android 5.0 - 7.1
                            String state =
                                SimConfig.findOperatorByReflection(tm, "getSimState", slot);
                            // A missing state maps to 0, which never equals SIM_STATE_READY. A
                            // non-numeric string throws and falls to the outer catch.
                            simState = state != null ? Integer.parseInt(state) : 0;
                        }

                        if (simState == TelephonyManager.SIM_STATE_READY)
                        {
                            // SIM is active
                            activeSimCount++;
                            simList.add(new SimConfig(tm, subList, slot));
                        }
                    }

                    // Potential correction
                    if (phoneCount < activeSimCount)
                    {
                        phoneCount = activeSimCount;
                    }

                    // Decide which SIM is currently active
                    selectCurrentSim(simList);
                }
            }
            else
            {
                // Android 4.4.x and below

                // Try and get the first SIM's config
                currentSim = new SimConfig(context);

                if (currentSim.getMnc2() > 0)
                {
                    // The SIM is loaded
                    activeSimCount = 1;
                    phoneCount = 1;
                }
            }
        }
        catch (Exception ex)
        {
            LoggerRegistry.logToSink(LogLevel.ERROR.minCode, TAG,
                "Error trying to refresh SIM information.", ex);

            currentSim = new SimConfig();
        }
    }

    /**
     * The last entry whose slot matches defaultDataPhoneId wins. If none match, currentSim keeps
     * its previous value.
     */
    private void selectCurrentSim(List<SimConfig> simList)
    {
        for (SimConfig entry : simList)
        {
            if (entry.getSlotId() == defaultDataPhoneId)
            {
                currentSim = entry;
            }
        }
    }

    protected SimConfig getCurrentSim()
    {
        return currentSim;
    }

    /**
     * Reads the number of SIM slots supported by device hardware
     */
    private void readPhoneCount(TelephonyManager tm)
    {
        // Call getPhoneCount directly on Android 8.0 and above
        if (SDK_VERSION > Build.VERSION_CODES.N_MR1)
        {
            phoneCount = tm.getPhoneCount();
        }
        else
        {
            // Try to read phone count
            phoneCount = SimConfig
                .invokeIntMethod(tm.getClass(), "getSimCount", tm);
            if (phoneCount == -1)
            {
                phoneCount = SimConfig.invokeIntMethod(tm.getClass(),
                    "getPhoneCount", tm);
            }
        }

        // In the end if we still could not find any number, default to 1
        if (phoneCount == -1)
        {
            // A final -1 falls back to 1, so phoneCount is never -1 after this method.
            phoneCount = 1;
        }
    }

    /**
     * Returns the number of active SIMs on device
     */
    protected int getActiveSimCount()
    {
        return activeSimCount;
    }

    protected int getPhoneCount()
    {
        return phoneCount;
    }

    /**
     * Returns true if we can have concurrent subscriptions
     */
    protected boolean isDualSim()
    {
        return dualSimCapable;
    }

    protected int getDataSubscriptionId()
    {
        return defaultDataSubscriptionId;
    }

    /**
     * On Android 9 and above neither id is read, so this compares their last values, initially
     * both 0.
     */
    protected boolean isDefaultDataAndVoiceSame()
    {
        return defaultDataPhoneId == defaultVoicePhoneId;
    }

    private void readDefaultSubscriptions(SubscriptionManager manager)
    {
        if (SDK_VERSION > Build.VERSION_CODES.O_MR1)
        {
            // Android 9 and above
            defaultDataSubscriptionId = SubscriptionManager.getDefaultDataSubscriptionId();
        }
        else
        {
            // The -1 failure value is not checked here and is stored as is.
            defaultDataPhoneId = SimConfig
                .invokeIntMethod(manager.getClass(), "getDefaultDataPhoneId", manager);
            defaultVoicePhoneId = SimConfig
                .invokeIntMethod(manager.getClass(), "getDefaultVoicePhoneId", manager);

            if (SDK_VERSION > Build.VERSION_CODES.M)
            {
                // Android 7.0 and above
                defaultDataSubscriptionId = SubscriptionManager.getDefaultDataSubscriptionId();
            }
        }
    }
}

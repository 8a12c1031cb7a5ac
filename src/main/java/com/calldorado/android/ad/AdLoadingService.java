/*
 * Keeps a static ad queue filled by running ad waterfalls from inside a started service. Callers
 * go through requestAd, start or sendAction. Each onStartCommand applies its action, sweeps used
 * and expired ads out of the queue, then starts one Waterfall per missing slot for the last zone
 * type seen. Each Waterfall is the AdLoadListener of the provider it is trying, so a load either
 * queues the ad or moves on to the next profile. The service stops when activeWaterfalls reaches
 * zero.
 */
package com.calldorado.android.ad;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.calldorado.analytics.StatsReceiver;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.android.ad.adaptor.AdViewProvider;
import com.calldorado.android.ad.interfaces.AdLoadListener;
import com.calldorado.data.AdProfile;
import com.calldorado.data.AdProfileList;
import com.calldorado.data.ZoneConfig;

import java.util.Iterator;

import app.callerid.AdQueue;

/**
 * Keeps the ad queue (the ad cache) filled for the after-call screen. Each command first drops
 * the used and expired ads, then runs one waterfall per missing ad over the profiles of the
 * zone of the call type (2 incoming, 3 outgoing; the last one asked for by default): the
 * profiles are asked in order until one loads. Nothing loads while ClientConfig.isAdsEnabled()
 * is false. Actions: INIT_SDK_INTENT and NEW_CACHE_SIZE take the cache size from the config,
 * REBOOT_INTENT forgets the waterfalls still running, START_CALL_INTENT and END_CALL_INTENT
 * fill for the call's zone.
 */
public class AdLoadingService extends Service {

    private static final String TAG = AdLoadingService.class.getSimpleName();
    public static final String EXTRA_ZONE_TYPE = "zoneType";

    /**
     * Static, so the queue and its ads outlive a service instance that stops; each onCreate only
     * resets its maximum size.
     */
    private static final AdQueue adQueue = new AdQueue();
    /**
     * Also static: a command without the zoneType extra reuses the type of the last command that
     * had one, even across service instances.
     */
    private static int lastType = AdProfileType.INCOMING_CALL.getValue();

    private final IBinder binder = new AdLoadingBinder();
    private ClientConfig clientConfig;
    /**
     * Id of the latest start command, used by finished. stopSelf(int) does nothing once a newer
     * command has arrived, so a late waterfall cannot stop a service that has new work.
     */
    private int startCmdId;
    /**
     * Waterfalls started and not yet finished; fill counts them as ads already on their way.
     */
    private int activeWaterfalls;
    private AdQueueListener adQueueListener;

    public class AdLoadingBinder extends Binder {
        public AdLoadingService getService() {
            return AdLoadingService.this;
        }
    }

    /** A call asks for an ad of its zone type. */
    public static void requestAd(Context context, int type, String action) {
        context.startService(new Intent(context, AdLoadingService.class).setAction(action).putExtra(EXTRA_ZONE_TYPE, type));
    }

    public static void start(Context context, String action) {
        context.startService(new Intent(context, AdLoadingService.class).setAction(action));
    }

    public static void sendAction(Context context, String action) {
        start(context, action);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        clientConfig = CalldoradoApplication.getInstance(this).getClientConfig();
        adQueue.setMaxSize(cacheSize());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startCmdId = startId;
        String action = intent == null ? null : intent.getAction();
        if (intent != null) {
            // Keeps lastType when the extra is absent, so start and sendAction fill the zone of
            // the previous requestAd.
            lastType = intent.getIntExtra(EXTRA_ZONE_TYPE, lastType);
        }
        DebugLog.d(TAG, "action=" + action + ", zone type=" + lastType);
        if ("INIT_SDK_INTENT".equals(action) || "NEW_CACHE_SIZE".equals(action)) {
            adQueue.setMaxSize(cacheSize());
        } else if ("REBOOT_INTENT".equals(action)) {
            // The following fill then starts a full set; waterfalls that finish later hit the zero
            // guard in finished.
            activeWaterfalls = 0;
        }
        removeUsedAndExpired();
        fill(lastType);
        // Nothing was started (ads off, no profiles or queue already full), so stop now; otherwise
        // the last waterfall to finish stops the service.
        if (activeWaterfalls == 0) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** The debug screens' override wins over the server's cache size. */
    private int cacheSize() {
        // An override of 0 means none: override 0 with server size 2 gives 2, and override 4 gives
        // 4.
        return clientConfig.getCacheSizeOverride() != 0 ? clientConfig.getCacheSizeOverride() : clientConfig.getCacheSize();
    }

    private void removeUsedAndExpired() {
        Iterator<AdBufferItem> iterator = adQueue.iterator();
        while (iterator.hasNext()) {
            AdBufferItem item = iterator.next();
            // A used ad's view was handed out by getAdView, so it is only dropped from the queue,
            // not destroyed.
            if (item.isUsed()) {
                iterator.remove();
            } else if (item.isExpired(this)) {
                iterator.remove();
                item.getAdViewProvider().destroy();
            }
        }
        notifyQueueListener();
    }

    private void fill(int type) {
        if (!clientConfig.isAdsEnabled()) {
            DebugLog.d(TAG, "Ads are disabled, nothing is loaded");
            return;
        }
        ZoneConfig zone = CalldoradoApplication.getInstance(this).getAdConfig().getWaterfallConfig()
                .getWaterfall(AdProfileType.fromInt(type));
        if (zone == null || zone.getAdProfiles().isEmpty()) {
            DebugLog.w(TAG, "No ad profiles for zone type " + type);
            return;
        }
        // Counts the slots already covered: running waterfalls plus unused queued ads. With max 3,
        // one unused ad and one running waterfall, this gives 2, so one new waterfall starts.
        int waiting = activeWaterfalls;
        for (AdBufferItem item : adQueue) {
            if (!item.isUsed()) {
                waiting++;
            }
        }
        for (; waiting < adQueue.getMaxSize(); waiting++) {
            activeWaterfalls++;
            new Waterfall(zone.getAdProfiles()).next();
        }
    }

    private void notifyQueueListener() {
        if (adQueueListener != null) {
            adQueueListener.onBufferIncoming();
        }
    }

    /** Asks the profiles in order until one loads; the loaded ad goes into the queue. */
    private final class Waterfall implements AdLoadListener {
        private final AdProfileList profiles;
        /**
         * Starts at -1 so the first ++index in next lands on profile 0.
         */
        private int index = -1;
        private AdViewProvider provider;

        Waterfall(AdProfileList profiles) {
            this.profiles = profiles;
        }

        void next() {
            // Destroys the provider that just failed before the next profile is tried, so each
            // waterfall has at most one live provider.
            if (provider != null) {
                provider.destroy();
                provider = null;
            }
            while (++index < profiles.size()) {
                AdProfile profile = profiles.get(index);
                if (profile.isValid() || profile.isValidAlternative()) {
                    provider = AdFactory.createAdView(profile, this);
                    // A null from AdFactory counts as a miss, and the loop moves on without any
                    // callback.
                    if (provider != null) {
                        provider.load(getApplicationContext());
                        return;
                    }
                } else {
                    DebugLog.w(TAG, "Ad profile not valid: " + profile);
                }
            }
            StatsReceiver.logAdServiceEvent(AdLoadingService.this, "adservice_waterfall_failed");
            reportFill(false);
            finished();
        }

        @Override
        public void onLoaded() {
            AdProfile profile = profiles.get(index);
            // index still points at the profile that loaded; its provider goes into the queue and
            // is not destroyed here.
            adQueue.addAd(AdLoadingService.this, new AdBufferItem(provider, profile, index));
            StatsReceiver.logAdServiceEvent(AdLoadingService.this, "adservice_loaded_" + profile.getProvider());
            notifyQueueListener();
            reportFill(true);
            finished();
        }

        @Override
        public void onFailed() {
            next();
        }

        /** The debug screens redraw the waterfall status on it. */
        private void reportFill(boolean fill) {
            LocalBroadcastManager.getInstance(AdLoadingService.this)
                    .sendBroadcast(new Intent("ad-received-status").putExtra("fill", fill));
        }

        private void finished() {
            // The > 0 guard keeps the count from going below zero when a reboot reset it while
            // this waterfall was running.
            if (activeWaterfalls > 0 && --activeWaterfalls == 0) {
                stopSelf(startCmdId);
            }
        }
    }

    public void setDebugAdTimeout(long timeout) {
        clientConfig.setDebugAdTimeout(timeout);
        // Sweeps the queue right after the change instead of waiting for the next command.
        removeUsedAndExpired();
    }

    public int getStartCommandId() { return startCmdId; }

    public int getStartCmdId() { return startCmdId; }

    public int getActiveWaterfallCount() { return activeWaterfalls; }

    public int getActiveWaterfalls() { return activeWaterfalls; }

    /** How many ads the queue keeps. */
    public int getBufferSize() { return adQueue.getMaxSize(); }

    public AdQueue getAdQueue() { return adQueue; }

    public AdQueue getAdCache() { return adQueue; }

    public void setAdQueueListener(AdQueueListener adQueueListener) {
        this.adQueueListener = adQueueListener;
    }
}

/*
 * Process-wide registry of interstitial loaders. addInterstitial builds an
 * InterstitialSerialLoader for a zone, keeps it in one shared InterstitialSerialList and starts
 * its load at once. InterstitialHolderActivity later looks the loader up by zone to show it. The
 * list keeps its loaders until they are removed or clear empties it.
 */
package com.calldorado.android.ad.interstitial;

import android.content.Context;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.DebugLog;

public class InterstitialController {


    private static InterstitialController instance;
    private static final String TAG = InterstitialController.class.getSimpleName();
    private InterstitialSerialList serialList;
    private Context context;
    private CalldoradoApplication application;

    /**
     * Double-checked creation keeps only the first caller's context; later contexts are ignored
     * unless setContext replaces it.
     */
    public static InterstitialController getInstance(Context context) {
        if (instance == null) {
            synchronized (InterstitialController.class) {
                if (instance == null) {
                    instance = new InterstitialController(context);
                    DebugLog.debug(TAG, "Creating new interstitial controller singleton");
                }
            }
        }
        return instance;
    }

    private InterstitialController(Context context) {
        this.context = context;
        application = CalldoradoApplication.getInstance(context.getApplicationContext());

        serialList = new InterstitialSerialList();
    }

    /**
     * The loader is listed before load runs, so it can be found by zone while its profiles are
     * still being tried, and a failed loader stays listed until it is removed or cleared.
     */
    public void addInterstitial(String zone, InterstitialLoadListener listener) {
        InterstitialSerialLoader inter = new InterstitialSerialLoader(context, zone, listener);
        serialList.add(inter);
        inter.load();
    }

    public InterstitialSerialList getSerialList() {
        if (serialList != null) {
            DebugLog.debug(TAG, "interstitial list size = " + serialList.size());
        } else {
            DebugLog.warn(TAG, "interstitial list is null");
        }
        return serialList;
    }

    public void clear() {
        if (serialList != null) {
            serialList.clear();
        }
    }


    public void setContext(Context context) {
        this.context = context;
    }
}

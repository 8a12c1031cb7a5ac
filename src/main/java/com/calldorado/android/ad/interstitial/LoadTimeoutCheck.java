/*
 * One poll of a BaseInterstitial's load state. It is posted again each second until the load
 * succeeds, fails or runs out of retries. A load that times out is then reported to
 * adListener.onFailed.
 */
package com.calldorado.android.ad.interstitial;

import com.calldorado.android.DebugLog;

final class LoadTimeoutCheck implements Runnable {
    final BaseInterstitial owner;

    LoadTimeoutCheck(BaseInterstitial inter) {
        owner = inter;
    }

    @Override
    public void run() {
        if (owner.failed) {
            DebugLog.debug(BaseInterstitial.TAG, "Failed");
            return;
        }

        // retryCount runs from 0 to 7 in this branch, so eight re-posts follow the first check.
        // The ninth check, about nine seconds after the first scheduling, decides.
        if (!owner.loaded && 7 >= owner.retryCount) {
            owner.retryCount++;
            owner.scheduleLoadCheck();
            DebugLog.debug(BaseInterstitial.TAG, "Not loaded. Trying again as the " + owner.retryCount + " time out of 7");
        } else {
            if (!owner.loaded) {
                if (owner.adListener != null) {
                    owner.adListener.onFailed();
                }
                DebugLog.debug(BaseInterstitial.TAG, "Interstitial timed out");
            } else {
                DebugLog.debug(BaseInterstitial.TAG, "Interstitial loaded");

            }
        }
    }
}

/*
 * Host screen for a preloaded interstitial. It reads the zone from the launching intent, finds
 * that zone's loader in the controller's shared list, attaches a callback and asks the loader to
 * show. A missing zone, a missing loader or a show that returns false finishes the activity at
 * once. Closing the ad destroys the loader and drops it from the list before finishing.
 */
package com.calldorado.android.ad.interstitial;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calldorado.android.DebugLog;

public class InterstitialHolderActivity extends Activity {

    private static final String TAG = InterstitialHolderActivity.class.getSimpleName();
    private boolean fromSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String zone = getIntent().getStringExtra("INTERSTITIAL_ZONE");
        // Read here only for the log line in onClosed.
        fromSettings = getIntent().getBooleanExtra("FROM_SETTINGS", false);
        DebugLog.debug(TAG, "zone=" + zone);
        DebugLog.debug(TAG, "fromSettings=" + fromSettings);

        if (zone != null) {
            final InterstitialSerialList list = InterstitialController.getInstance(this).getSerialList();
            if (list != null && list.findByZone(zone) != null) {
                // findByZone returns the last loader added for the zone, so when a zone has
                // duplicates the newest one is shown.
                final InterstitialSerialLoader loader = list.findByZone(zone);
                if (loader != null) {
                    // Must be set before show, because setCallback reaches only the loader's
                    // current provider.
                    loader.setCallback(new InterstitialCallback() {
                        @Override
                        public void onFailed(int level) {
                        }

                        @Override
                        public void onClosed() {
                            DebugLog.debug(TAG, "Finishing Interstitial holder activity. Rearranging = " + fromSettings);
                            loader.destroy();
                            list.remove(loader);
                            finish();
                        }

                        @Override
                        public void onShown() {

                        }
                    });

                    // show returns false when the loader has no provider or the provider's own
                    // show returns false, so there is nothing to host.
                    if (!loader.show()) {
                        finish();
                    }
                } else {
                    DebugLog.warn(TAG, "InterstitialSerialLoader is null. Finishing activity");
                    finish();
                }
            } else {
                DebugLog.warn(TAG, "Interstitial lists zone empty or null. Finishing activity");
                finish();
            }
        } else {
            DebugLog.warn(TAG, "Zone is null, finishing...");
            finish();
        }

        // Full-screen view that finishes the activity when clicked
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Finishing through this tap skips onClosed, so the loader is neither destroyed nor
        // removed from the list here.
        frameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Runs even when finish was already called above, because finish only schedules the end of
        // the activity.
        setContentView(frameLayout);
    }
}

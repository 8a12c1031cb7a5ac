/*
 * Stand-in for Google's PublisherAdView (com.google.android.gms:play-services-ads, not served), a
 * banner. Ad services are not rebuilt: a request with an ad unit and a size fills with a plain
 * placeholder of that size (one without fails as an invalid request).
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public final class PublisherAdView extends FrameLayout {

    private String adUnitId;
    private AdSize[] adSizes;
    private AdListener adListener;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** The outcome is reported later on the main thread, as from the network. */
    public void loadAd(PublisherAdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean filled = !TextUtils.isEmpty(adUnitId) && adSizes != null && adSizes.length > 0;
                if (filled) {
                    float density = getResources().getDisplayMetrics().density;
                    TextView placeholder = new TextView(getContext());
                    placeholder.setBackgroundColor(Color.rgb(0x22, 0x55, 0x99));
                    placeholder.setTextColor(Color.WHITE);
                    placeholder.setGravity(Gravity.CENTER);
                    placeholder.setText("Ad " + adUnitId);
                    removeAllViews();
                    addView(placeholder, new LayoutParams((int) (adSizes[0].getWidth() * density),
                            (int) (adSizes[0].getHeight() * density)));
                }
                if (adListener == null) {
                    return;
                }
                if (filled) {
                    adListener.onAdLoaded();
                } else {
                    adListener.onAdFailedToLoad(PublisherAdRequest.ERROR_CODE_INVALID_REQUEST);
                }
            }
        });
    }

    public void destroy() {
        removeAllViews();
        adListener = null;
    }
}

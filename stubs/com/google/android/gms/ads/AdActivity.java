/*
 * Stand-in for Google's AdActivity (com.google.android.gms:play-services-ads, not served), the
 * screen an interstitial is shown in. Ad services are not rebuilt: it shows a plain placeholder
 * with the ad unit's name and a close button, and tells the interstitial's listener when it is
 * opened and closed.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdActivity extends Activity {

    public static final String EXTRA_AD_UNIT_ID = "adUnitId";

    private static AdListener showing;

    /** Starts the screen for one interstitial; only one shows at a time. */
    public static void show(Context context, String adUnitId, AdListener listener) {
        showing = listener;
        context.startActivity(new Intent(context, AdActivity.class)
                .putExtra(EXTRA_AD_UNIT_ID, adUnitId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.rgb(0x22, 0x55, 0x99));
        TextView label = new TextView(this);
        label.setTextColor(Color.WHITE);
        label.setText("Ad " + getIntent().getStringExtra(EXTRA_AD_UNIT_ID));
        layout.addView(label);
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(close);
        setContentView(layout);
        if (showing != null) {
            showing.onAdOpened();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing() && showing != null) {
            AdListener listener = showing;
            showing = null;
            listener.onAdClosed();
        }
    }
}

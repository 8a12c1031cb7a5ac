package com.calldorado;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.pritavex.sdk.framework.TutelaSDKStandard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Calldorado start initializes the network-measurement SDK where the Tutela server flag is on. */
@RunWith(RobolectricTestRunner.class)
public class TutelaStartTest {

    @Test
    public void startSdkInitializesTutelaOnlyWithTheServerFlagOn() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // The placeholder key makes the SDK answer at once, so the test hears that it was called.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("com.pritavex.sdk.framework.ApiKey", "Your Tutela API Key");
        final List<Boolean> statuses = new ArrayList<>();
        new TutelaSDKStandard().registerReceiver(activity, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getBooleanExtra("tutelaSdkDeploymentKeyStatusExtra", true));
            }
        }, new IntentFilter("tutelaSdkDeploymentKeyBroadcast"));

        Calldorado.startSdk(activity, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, statuses.size());

        Bundle config = new Bundle();
        config.putBoolean("tutelaFromServer", true);
        Calldorado.startSdk(activity, config);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(false), statuses);
    }
}

package com.calldorado.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvonia.insight.InsightConfig;
import com.alvonia.insight.InsightCore;
import com.calldorado.data.AiActionsData;
import com.calldorado.data.AiSyncData;
import com.calldorado.data.P3Data;

/**
 * Keeps the parts of a server reply that go to the SDK's partner features: the AI sync and AI
 * actions data, and the P3 data, which starts the Insight SDK.
 */
public class ServerDataManager {

    private final Context context;
    private final SharedPreferences prefs;

    public ServerDataManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("cdo_server_data", Context.MODE_PRIVATE);
    }

    public void a(AiSyncData aiSyncData) { prefs.edit().putString("aiSync", aiSyncData.getData()).apply(); }

    /** Stores the P3 data and starts the Insight SDK with it. */
    public void a(P3Data p3Data) {
        prefs.edit().putString("p3", p3Data.getData()).apply();
        InsightCore.init(context.getApplicationContext(), new InsightConfig());
    }

    /** Whether the P3 feature is on. */
    public void a(Boolean p3Enabled) { prefs.edit().putBoolean("p3Enabled", p3Enabled).apply(); }

    public void a(AiActionsData aiActionsData) { prefs.edit().putString("aiActions", aiActionsData.getData()).apply(); }
}

/*
 * Shows a debug page for analytics events stored on the device, with per-event counts, a running
 * total and buttons to add dummy events or build a send batch. onCreateView creates the text views
 * and wires each button, and every button ends by calling refreshLocalStats, which reads counts
 * from AnalyticsStore and rewrites the list and total. onCreateView has to run before
 * refreshLocalStats, because the views it writes to are null until then.
 */
package com.calldorado.android.ui.debugDialogItems.debugFragments;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calldorado.analytics.AnalyticsStore;
import com.calldorado.analytics.StatsBatch;
import com.calldorado.analytics.StatsEvent;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.android.ui.debugDialogItems.DebugHelper;
import com.calldorado.android.ui.debugDialogItems.DebugItem;

import java.util.ArrayList;
import java.util.List;

public class StatsDebugFragment extends Fragment {
    static final String TAG = StatsDebugFragment.class.getSimpleName();
    Context context;
    CalldoradoApplication application;
    ClientConfig clientConfig;
    /**
     * These text views are created in onCreateView and rewritten by the button handlers and
     * refreshLocalStats.
     */
    TextView sendSizeView;
    private TextView localStatsView;
    TextView memoryInfoView;
    private TextView eventsListView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        context = container.getContext();
        application = CalldoradoApplication.getInstance(context);
        clientConfig = application.getClientConfig();
        final LinearLayout rootLayout = new LinearLayout(context);
        LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(rootLayoutParams);

        final Button checkLocalStatsButton = new Button(context);
        checkLocalStatsButton.setText("Get all stats");

        checkLocalStatsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshLocalStats();
            }
        });
        rootLayout.addView(checkLocalStatsButton);


        final Button sendStatsButton = new Button(context);
        sendStatsButton.setText("Send Stats");

        sendStatsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLog.log(TAG, "send stats pressed");

                AnalyticsStore store = AnalyticsStore.getInstance(context);
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memInfo);

                // Caps the batch at 80% of currently available memory, rounded to a long; for
                // example, 1,000,000,000 available bytes gives maxData 800,000,000.
                long maxData = Math.round(0.80 * memInfo.availMem);
                int rowLimit = CalldoradoApplication.getInstance(context).getClientConfig().getStatsRowLimit();

                // The batch is limited by both the byte cap and the row limit from the client
                // config.
                StatsBatch batch = store.getBatch(maxData, rowLimit);

                // Shows the payload's byte length in the platform default charset, which can
                // differ from its character count.
                sendSizeView.setText("Stats send size: " + batch.getPayload().getBytes().length);
                memoryInfoView.setText("Available memory size: " + memInfo.availMem);

                batch.getPayload();
                DebugLog.log(TAG, "RowLimit = " + rowLimit);
                DebugLog.log(TAG, "Stats send = " + batch.size());

                // Runs after the batch has been built and measured, and the refresh then shows the
                // counts the store reports afterwards.
                AnalyticsStore.getInstance(context).flush();
                refreshLocalStats();
            }
        });
        rootLayout.addView(sendStatsButton);

        memoryInfoView = new TextView(context);
        rootLayout.addView(memoryInfoView);
        sendSizeView = new TextView(context);
        rootLayout.addView(sendSizeView);

        Button add10000Stats = new Button(context);
        add10000Stats.setText("Add 10000 dummy stats");


        add10000Stats.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                List<StatsEvent> eventList = new ArrayList<StatsEvent>();
                // All 10000 events share one timestamp and identical fields, and they are handed
                // to the store in a single addEvents call.
                long nowTs = System.currentTimeMillis();
                for (int i = 0; i < 10000; i++) {
                    eventList.add(new StatsEvent("event=test_event", nowTs, "testAd", "testcdo"));
                }

                AnalyticsStore.getInstance(context).addEvents(eventList);
                refreshLocalStats();
                Toast.makeText(context, "Stats added finished", Toast.LENGTH_LONG).show();
            }
        });
        rootLayout.addView(add10000Stats);


        localStatsView = new TextView(context);
        rootLayout.addView(localStatsView);

        rootLayout.addView(DebugHelper.createDivider(context));

        eventsListView = new TextView(context);
        eventsListView.setText("All events listed: \n");
        rootLayout.addView(eventsListView);


        ViewGroup scrollView = DebugHelper.createScrollView(context);
        scrollView.addView(rootLayout);

        return scrollView;
    }

    public static StatsDebugFragment newInstance() {
        Bundle args = new Bundle();
        args.putString("PAGE_NAME_KEY", "Stats");
        StatsDebugFragment fragment = new StatsDebugFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public final void refreshLocalStats() {
        // The header is reset first and then cleared when events exist, so it stays visible only
        // when the store returns no counts.
        eventsListView.setText("All events listed: \n");

        List<DebugItem> statsEvents;

        int totalEventsCurrentlyStored = 0;

        statsEvents = AnalyticsStore.getInstance(context).getEventCounts();

        // With no counts, the list keeps its header and the total shows 0.
        if (statsEvents.isEmpty()) {
            // Do nothing
        } else {
            int iterations = 0;
            eventsListView.setText("");
            // Only the first 99 entries are listed and counted
            for (DebugItem debugItem : statsEvents) {
                // The counter is incremented before the test, so entries 1 to 99 are handled and
                // the 100th stops the loop; with 150 names, the total covers only the first 99.
                if (++iterations < 100) {
                    eventsListView.append("\n " + debugItem.getName() + " " + debugItem.getValue());
                    // Each value is parsed as an int, so a non-numeric value throws
                    // NumberFormatException and the total is never written.
                    totalEventsCurrentlyStored = totalEventsCurrentlyStored + Integer.parseInt(debugItem.getValue());
                } else {
                    break;
                }
            }
        }

        localStatsView.setText("Current local stats: " + String.valueOf(totalEventsCurrentlyStored));
    }
}

/*
 * Builds a debug page that shows the ad-loading state and lets a tester change it. onCreateView
 * binds AdLoadingService through serviceConnection. Once connected, the fragment fills in the
 * counters, builds the ad buffer list and registers itself as the queue listener, so
 * onBufferIncoming rebuilds that list while DebugMain.isActive is set. onStart registers
 * adReceiver for local "ad-received-status" broadcasts, which redraw the waterfall status, and
 * rebinds when unbound; onStop undoes both and clears the listener. The buttons open the custom
 * waterfall screen, reset the waterfall and broadcast an init request, and the text field either
 * switches server endpoints or stores a numeric ad timeout and pushes it to the service.
 */
package com.calldorado.android.ui.debugDialogItems.debugFragments;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.callerid.AdQueue;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.android.ad.AdBufferItem;
import com.calldorado.android.ad.AdConfig;
import com.calldorado.android.ad.AdLoadingService;
import com.calldorado.android.ad.AdProfileType;
import com.calldorado.android.ad.AdQueueListener;
import com.calldorado.android.ui.CallerIdActivity;
import com.calldorado.android.ui.debugDialogItems.DebugHelper;
import com.calldorado.android.ui.debugDialogItems.DebugMain;
import com.calldorado.android.ui.debugDialogItems.waterfall.WaterfallActivity;
import com.calldorado.data.AdProfile;
import com.calldorado.data.AdProfileList;
import com.calldorado.util.CalldoradoUtils;

public class AdsCalldoradoFragment extends Fragment implements AdQueueListener {

    /**
     * Byte table read only by decode; the reset button's click handler feeds it through decode to
     * build a class name and a method name for a reflective call.
     */
    private static final byte[] STRING_TABLE = {38, 66, -81, 23, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14, 62,
            -29, -52, -7, -14, 7, -27, -4, -6, -23, 28, -25, -10, -16, 2, -14, -6, 15, -27, -20, 0};
    /**
     * Seed for the reset handler's decode call, which derives classSeed as stringTableBase - 5.
     * The field is not final, so a changed value changes the decoded name.
     */
    private static int stringTableBase = 4;

    static final String TAG = AdsCalldoradoFragment.class.getSimpleName();
    LinearLayout rootLayout;
    Context context;
    TextView startCmdView;
    TextView activeWaterfallsView;
    TextView bufferSizeView;
    private TextView adProfileView;
    private LinearLayout adBufferLayout;
    private boolean adsInitialized = false;
    /**
     * Set only in serviceConnection.onServiceConnected, so it stays null until the first bind
     * completes; updateAdBuffer and onStop check for that.
     */
    private AdLoadingService adLoadingService;
    /**
     * Holds the result of bindService so that onStart does not bind twice and onStop unbinds only
     * a connection that exists.
     */
    private boolean serviceBound = false;

    private LinearLayout displayedAdLayout;
    private TextView displayedAdView;


    CalldoradoApplication application;
    ClientConfig clientConfig;

    /**
     * Logs the "fill" extra, which reads as false when it is absent, then redraws the waterfall
     * status. It receives broadcasts only between onStart and onStop.
     */
    private BroadcastReceiver adReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.a("mAdReceiver", "Got Fill: " + intent.getBooleanExtra("fill", false));
            updateWaterfallStatus();
        }
    };


    /**
     * Long-lived connection shared by onCreateView, onStart and onStop. Its callbacks are posted
     * to the main thread, so they run after onCreateView has returned and the text views they
     * write to already exist.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DebugLog.a(TAG, "binding to AdLoadingService to set debug ad info");
            // This flag gates the buffer refresh in onBufferIncoming.
            DebugMain.isActive = true;

            // The cast assumes the service returns its own AdLoadingBinder, which holds only for
            // an in-process bind.
            adLoadingService = ((AdLoadingService.AdLoadingBinder) service).getService();
            updateAdBuffer();
            startCmdView.setText("start cmd id = " + adLoadingService.getStartCmdId());
            activeWaterfallsView.setText("Active waterfalls = " + adLoadingService.getActiveWaterfalls());
            bufferSizeView.setText("Buffersize = " + adLoadingService.getBufferSize());
            activeWaterfallsView.invalidate();
            bufferSizeView.invalidate();
            startCmdView.invalidate();

            // The listener is registered only after the counters are drawn, and onStop clears it
            // again before unbinding.
            adLoadingService.setAdQueueListener(AdsCalldoradoFragment.this);


        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Runs only when the service is lost unexpectedly; a normal onStop resets the flag
            // itself.
            DebugMain.isActive = false;
            DebugLog.a(TAG, "unbinding from AdLoadingService");
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Kept in a field because the receivers, click handlers and service callbacks all use it
        // after this method returns.
        context = getContext();
        application = CalldoradoApplication.getInstance(context);
        clientConfig = application.getClientConfig();

        Intent adServiceIntent = new Intent(context, AdLoadingService.class);
        // Binding here fills the counters as soon as the service connects; the stored result makes
        // the following onStart skip its own bind.
        serviceBound = context.bindService(adServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        ViewGroup scrollView = DebugHelper.createScrollView(context);

        rootLayout = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        rootLayout.setLayoutParams(layoutParams);
        TextView entry;

        LinearLayout containerLayout = new LinearLayout(getContext());
        containerLayout.setOrientation(LinearLayout.VERTICAL);

        // Waterfall
        entry = new TextView(context);
        entry.setTextColor(Color.BLACK);
        entry.setText("\nWaterfall status:");
        entry.setTypeface(Typeface.DEFAULT_BOLD);
        containerLayout.addView(entry, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Empty until updateWaterfallStatus writes one line per ad profile into it.
        adProfileView = new TextView(getContext());
        adProfileView.setTextColor(Color.BLACK);
        containerLayout.addView(adProfileView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Opens WaterfallActivity on top of the current activity; the reset button below undoes
        // its effect.
        Button customWaterfallButton = new Button(getContext());
        customWaterfallButton.setText("Set custom waterfall");
        customWaterfallButton.setTextColor(Color.BLACK);
        customWaterfallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), WaterfallActivity.class);
                getActivity().startActivity(intent);
            }
        });
        containerLayout.addView(customWaterfallButton);

        Button resetWaterfallButton = new Button(getContext());
        resetWaterfallButton.setText("Reset waterfall");
        resetWaterfallButton.setTextColor(Color.BLACK);
        resetWaterfallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disables the custom waterfall and clears the stored ad list with an empty
                // string, so that the init broadcast below requests a fresh list.
                CalldoradoApplication app = CalldoradoApplication.getInstance(getActivity());
                app.getClientConfig().setCustomWaterfallEnabled(false);
                DebugLog.a(TAG, "Requesting new ad list");
                app.getAdConfig().setAdList("");
                // The INITSDK broadcast carries this class name under "from" and is addressed to a
                // single package resolved below.
                Intent adInitIntent = new Intent();
                adInitIntent.setAction("com.calldorado.android.intent.INITSDK");
                adInitIntent.putExtra("from", TAG);
                Context targetContext = context;
                String packageName;
                // Resolves a class and a no-argument method whose names decode builds from
                // STRING_TABLE, invokes the method on context and uses the returned String as the
                // target package.
                try {
                    byte classSeed = (byte) (stringTableBase - 5);
                    Class<?> targetClass = Class.forName(decode(classSeed, (byte) -classSeed, (byte) STRING_TABLE[38]));
                    byte methodSeed = (byte) -STRING_TABLE[4];
                    byte methodLengthSeed = STRING_TABLE[38];
                    packageName = (String) targetClass.getMethod(decode(methodSeed, methodLengthSeed, (byte) (methodLengthSeed + 1)), (Class<?>[]) null)
                            .invoke(targetContext, (Object[]) null);
                } catch (Throwable e) {
                    // A reflective invocation wraps the method's own exception, so the cause is
                    // rethrown unchanged when present and the throwable itself otherwise; either
                    // way the click handler ends with an undeclared throw.
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw rethrow(cause);
                    }
                    throw rethrow(e);
                }
                // setPackage limits delivery of the broadcast to that one package.
                adInitIntent.setPackage(packageName);
                context.sendBroadcast(adInitIntent);
            }
        });
        containerLayout.addView(resetWaterfallButton);


        rootLayout.addView(containerLayout);
        rootLayout.addView(DebugHelper.createDivider(context));

        // Starts on services
        LinearLayout serviceContainerLayout = new LinearLayout(context);
        serviceContainerLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Placeholder text until serviceConnection writes the real id.
        startCmdView = new TextView(context);
        startCmdView.setText("Start cmd id = 0");
        startCmdView.setTextColor(Color.BLACK);
        serviceContainerLayout.addView(startCmdView);
        rootLayout.addView(serviceContainerLayout);

        rootLayout.addView(DebugHelper.createDivider(context));

        // Both texts are placeholders that serviceConnection and the timeout handler overwrite
        // with the live counts.
        activeWaterfallsView = new TextView(context);
        activeWaterfallsView.setText("Active wazerfalls");
        activeWaterfallsView.setTextColor(Color.BLACK);

        bufferSizeView = new TextView(context);
        bufferSizeView.setText("Buffersize");
        bufferSizeView.setTextColor(Color.BLACK);



        entry = new TextView(context);
        entry.setTextColor(Color.BLACK);
        entry.setText("Google referrer id = " + clientConfig.getGoogleReferrerId());
        rootLayout.addView(entry);


        rootLayout.addView(activeWaterfallsView);

        rootLayout.addView(bufferSizeView);

        rootLayout.addView(DebugHelper.createDivider(context));

        // Ad is being displayed
        displayedAdLayout = new LinearLayout(context);
        displayedAdLayout.setOrientation(LinearLayout.HORIZONTAL);
        TextView adBeingDisplayed = new TextView(context);
        adBeingDisplayed.setText("Displayed ad info = ");
        adBeingDisplayed.setTextColor(Color.BLACK);
        displayedAdLayout.addView(adBeingDisplayed);
        displayedAdView = new TextView(context);
        displayedAdView.setTextColor(Color.BLACK);
        displayedAdLayout.addView(displayedAdView);
        rootLayout.addView(displayedAdLayout);

        rootLayout.addView(DebugHelper.createDivider(context));

        String adProviders = "com.google.android.gms:play-services-ads:15.0.0,com.facebook.android:audience-network-sdk:4.99.3,com.mopub:mopub-sdk-banner:4.15.0,com.smaato:soma:6.1.1,com.flurry.android:ads:8.2.0";
        entry = new TextView(context);
        entry.setTextColor(Color.BLACK);
        // Each comma becomes a newline, so every provider entry gets its own line; for example
        // "a,b" shows as "Ad providers: \na\nb".
        String adProviderString = "Ad providers: \n" + adProviders.replace(",", "\n");
        entry.setText(adProviderString);
        rootLayout.addView(entry);
        rootLayout.addView(DebugHelper.createDivider(context));
        LinearLayout containerItem = new LinearLayout(context);
        containerItem.setOrientation(LinearLayout.HORIZONTAL);

        // A zero width with weight 1 makes the label, the field and the button share the row
        // equally.
        final LinearLayout.LayoutParams layoutParamsEqualWeight = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        final TextView adsTimeoutText = new TextView(context);
        adsTimeoutText.setText("Set timeout in seconds: ");
        adsTimeoutText.setTextColor(Color.BLACK);
        final EditText editText = new EditText(getContext());
        editText.setHint("(0=default)");
        editText.setTextColor(Color.BLACK);

        Button okButton = new Button(getContext());
        okButton.setText("Ok");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The keywords are checked case-insensitively before the numeric test, so
                // "Staging" or "PRODUCTION" switch endpoints, numeric input sets the timeout and
                // any other input does nothing.
                final String text = editText.getText().toString();
                if ("staging".equalsIgnoreCase(text)) {
                    // Switches the staging flag, the static server URL and the stats URL together,
                    // and clears the endpoint flag, so both servers point at the same environment.
                    clientConfig.setStagingEnabled(true);
                    CalldoradoApplication.serverUrl = "https://staging-traffic.sdk.example";
                    clientConfig.setEndpointFlag(false);
                    clientConfig.setStatsUrl("https://stats.staging.sdk.example/r/Report.ashx");
                    Toast.makeText(context, "URL used = " + CalldoradoApplication.serverUrl, Toast.LENGTH_SHORT).show();

                } else if ("production".equalsIgnoreCase(text)) {
                    clientConfig.setStagingEnabled(false);
                    CalldoradoApplication.serverUrl = "https://traffic.sdk.example";
                    clientConfig.setEndpointFlag(false);
                    clientConfig.setStatsUrl("https://stats.sdk.example/r/Report.ashx");
                    Toast.makeText(context, "URL used = " + CalldoradoApplication.serverUrl, Toast.LENGTH_SHORT).show();

                } else if (!TextUtils.isEmpty(text) && CalldoradoUtils.isNumeric(text)) {
                    // The timeout is stored in clientConfig first because the one-shot connection
                    // below reads it back from there; for example, "30" stores 30, and the hint
                    // says 0 means the default.
                    clientConfig.setDebugAdTimeout(Long.valueOf(text));
                    DebugLog.a(TAG, "time = " + text);
                    Intent adServiceIntent = new Intent(context, AdLoadingService.class);
                    // Each press binds a new, separate connection that pushes the stored timeout
                    // to the service and refreshes the counters, then unbinds itself.
                    context.bindService(adServiceIntent, new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName name, IBinder service) {
                            DebugLog.a(TAG, "binding to AdLoadingService to set debug time");
                            DebugLog.a(TAG, "clientConfig.getDebugAdTimeout() = " + clientConfig.getDebugAdTimeout());
                            AdLoadingService adLoadingService = ((AdLoadingService.AdLoadingBinder) service).getService();
                            adLoadingService.setDebugAdTimeout(clientConfig.getDebugAdTimeout());
                            Toast.makeText(context, "Debug time updated = " + text, Toast.LENGTH_SHORT).show();
                            startCmdView.setText("start cmd id = " + adLoadingService.getStartCmdId());
                            activeWaterfallsView.setText("Active waterfalls = " + adLoadingService.getActiveWaterfalls());
                            bufferSizeView.setText("Buffersize = " + adLoadingService.getBufferSize());
                            activeWaterfallsView.invalidate();
                            bufferSizeView.invalidate();
                            startCmdView.invalidate();
                            // Unbinding from inside onServiceConnected makes this anonymous
                            // connection one-shot; `this` is that anonymous instance, not the
                            // fragment.
                            context.unbindService(this);
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName name) {
                            DebugLog.a(TAG, "unbinding from AdLoadingService");

                        }
                    }, Context.BIND_AUTO_CREATE);
                }

            }
        });
        containerItem.addView(adsTimeoutText, layoutParamsEqualWeight);
        containerItem.addView(editText, layoutParamsEqualWeight);
        containerItem.addView(okButton, layoutParamsEqualWeight);
        rootLayout.addView(containerItem);


        // currentAd is a static field, so an ad that was already shown before this page opened
        // appears at once.
        if (CallerIdActivity.currentAd != null) {
            String adString = CallerIdActivity.currentAd.toDisplayString(context);
            DebugLog.a(TAG, "updateAdResult, adString = " + adString);
            displayedAdView.setText(adString);
            displayedAdLayout.invalidate();
        }


        // updateAdBuffer later appends adBufferLayout at the end of rootLayout, below every view
        // added here.
        scrollView.addView(rootLayout);
        return scrollView;
    }

    /**
     * Stores the page name "Ads" under "PAGE_NAME_KEY" in the fragment arguments; the fragment
     * itself never reads it.
     */
    public static AdsCalldoradoFragment newInstance() {
        Bundle args = new Bundle();
        args.putString("PAGE_NAME_KEY", "Ads");

        AdsCalldoradoFragment fragment = new AdsCalldoradoFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Shows the request status of each ad provider in the waterfall
     */
    private void updateWaterfallStatus() {
        CalldoradoApplication app = CalldoradoApplication.getInstance(context);
        final AdConfig myAds = app.getAdConfig();
        // Leaves the previous text untouched when the config, the waterfall config or the
        // waterfall for profile type 2 is missing.
        if (myAds == null || myAds.getWaterfallConfig() == null
                || myAds.getWaterfallConfig().getWaterfall(AdProfileType.fromInt(2)) == null) {
            return;
        }
        AdProfileList adProfileList = myAds.getWaterfallConfig().getWaterfall(AdProfileType.fromInt(2)).getAdProfiles();
        DebugLog.a(TAG, "adProfileModels size = " + adProfileList.size());

        adProfileView.setText("");

        StringBuilder t = new StringBuilder();

        for (AdProfile p : adProfileList) {
            DebugLog.c(TAG, p.toString());
            // Capitalises the first letter of each profile name; for example, a profile "abc" that
            // has not been requested gives the line "Abc: Not requested".
            t.append(p.getName().substring(0, 1).toUpperCase()).
                    append(p.getName().substring(1));
            if (p.isRequested()) {
                t.append(": ").append(p.getRequestStatus()).append("\n");
            } else {
                t.append(": Not requested\n");
            }

        }
        adProfileView.setText(t);
        adProfileView.invalidate();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here rather than in onCreateView, so waterfall updates arrive only while the
        // fragment is started.
        LocalBroadcastManager.getInstance(context).registerReceiver(adReceiver, new IntentFilter("ad-received-status"));
        // True again only after onStop has unbound, so each return to the page rebinds and fires
        // onServiceConnected again.
        if (!serviceBound) {
            serviceBound = context.bindService(new Intent(context, AdLoadingService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on every resume because broadcasts sent while the fragment was stopped were not
        // received.
        updateWaterfallStatus();
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(adReceiver);
        if (adLoadingService != null) {
            // Cleared before unbinding so that the service no longer calls onBufferIncoming on a
            // stopped fragment.
            adLoadingService.setAdQueueListener(null);
        }
        if (serviceBound) {
            context.unbindService(serviceConnection);
            serviceBound = false;
            // Resetting the flag here also blocks buffer refreshes from any remaining listener
            // calls.
            DebugMain.isActive = false;
        }

        super.onStop();
    }

    /**
     * Rebuilds the buffer list from scratch: it removes the previous adBufferLayout, then adds a
     * header with the queue size and one line per AdBufferItem at the end of rootLayout. It does
     * nothing until the service is connected.
     */
    private void updateAdBuffer() {
        if (adLoadingService != null) {
            if (adBufferLayout != null) {
                rootLayout.removeView(adBufferLayout);
                rootLayout.invalidate();
            }
            adBufferLayout = new LinearLayout(context);
            adBufferLayout.setOrientation(LinearLayout.VERTICAL);
            AdQueue buffer = adLoadingService.getAdQueue();

            TextView entry = new TextView(context);
            entry.setTextColor(Color.BLACK);
            entry.setText("\nAd queue buffer length is = " + buffer.size() + "\n");
            DebugLog.a(TAG, "Ad queue buffer length is = " + buffer.size());
            adBufferLayout.addView(entry);

            for (AdBufferItem bufferItem : buffer) {
                entry = new TextView(context);
                entry.setText("Ad buffer item = " + bufferItem.toDebugString(getContext()));
                DebugLog.a(TAG, "Ad buffer item = " + bufferItem.toDebugString(getContext()));
                entry.setTextColor(Color.BLACK);
                adBufferLayout.addView(entry);
            }

            rootLayout.addView(adBufferLayout);
            rootLayout.invalidate();


        }
    }

    /**
     * Sets the displayed-ad text from outside the fragment; it needs onCreateView to have run,
     * because the views are created there.
     */
    public final void updateAdResult(String adString) {
        DebugLog.a(TAG, "updateAdResult, adString = " + adString);
        displayedAdView.setText(adString);
        displayedAdLayout.invalidate();

    }

    @Override
    public final void onBufferIncoming() {
        DebugLog.a(TAG, "onBufferIncoming");

        if (DebugMain.isActive) {
            updateAdBuffer();
        }
    }

    // Decodes an entry of STRING_TABLE
    @SuppressWarnings("deprecation")
    private static String decode(int offset, int valueSeed, short lengthSeed) {
        int value = 103 - valueSeed * 6;
        int length = 23 - lengthSeed * 9;
        int index = offset + 4;
        byte[] table = STRING_TABLE;
        byte[] result = new byte[length];
        int last = length - 1;
        int position;
        if (table == null) {
            value = -last + index - 8;
            position = 0;
        } else {
            position = 0;
        }
        while (true) {
            index++;
            result[position] = (byte) value;
            int next = position + 1;
            if (position == last) {
                return new String(result, 0);
            }
            value = -table[index] + value - 8;
            position = next;
        }
    }

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

/*
 * Builds, in code, a scrolling debug panel that shows ad and client-configuration state and has
 * inputs that write values into ClientConfig or push a timeout to AdLoadingService. onCreate
 * creates every view and then binds the shared serviceConnection. Once that connects, the dialog
 * registers as the service's AdQueueListener, so onAdQueueUpdated rebuilds a queue listing at the
 * bottom of contentLayout. Between onStart and onStop, an AdReceiver listens for the local
 * broadcast "ad-received-status" and calls updateWaterfallStatus to refresh the waterfall text.
 * dismiss clears the listener and unbinds, using the adLoadingService and boundToAdLoadingService
 * fields that the connection callbacks also set.
 */
package com.calldorado.android.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.android.XMLAttributes;
import com.calldorado.android.ad.AdBufferItem;
import com.calldorado.android.ad.AdLoadingService;
import com.calldorado.android.ad.AdQueueListener;
import com.calldorado.android.ad.AdProfileType;
import com.calldorado.data.AdProfile;
import com.calldorado.data.AdProfileList;
import com.calldorado.data.ZoneConfig;
import com.calldorado.android.ui.debugDialogItems.DebugHelper;
import com.calldorado.data.PurchaseData;
import com.calldorado.util.CalldoradoUtils;

import app.callerid.AdQueue;

/**
 * Implementing AdQueueListener lets the bound AdLoadingService call onAdQueueUpdated, but only
 * after onServiceConnected has passed this dialog to setAdQueueListener.
 */
class DebugDialog extends Dialog implements AdQueueListener
{
    /**
     * The simple class name, "DebugDialog", tags every DebugLog call in this class.
     */
    private final static String TAG = DebugDialog.class.getSimpleName();
    /**
     * Null until onAdQueueUpdated first runs. Each later run removes the previous instance from
     * contentLayout before adding a new one, so at most one queue listing is on screen.
     */
    private LinearLayout adQueueLayout;
    private LinearLayout adInfoLayout;
    /**
     * The only child of the scroll view. Every section built in onCreate and the queue listing
     * from onAdQueueUpdated are added to it.
     */
    private LinearLayout contentLayout;

    /**
     * Created once in the constructor. dismiss must pass this same instance to unbindService
     * because unbinding is keyed on the connection object.
     */
    private ServiceConnection serviceConnection;
    private TextView adInfoView;

    private TextView startCmdView;
    private TextView activeWaterfallsView;
    private TextView bufferSizeView;
    /**
     * Set from bindService's return value in onCreate and again in onServiceConnected. It is
     * cleared only in dismiss, so it decides whether dismiss unbinds.
     */
    private boolean boundToAdLoadingService;
    private TextView waterfallStatusView;
    /**
     * Null before onServiceConnected runs and again after onServiceDisconnected. onAdQueueUpdated
     * and dismiss both test it before using the service.
     */
    private AdLoadingService adLoadingService;
    private BroadcastReceiver adReceiver;

    /**
     * Kept from the constructor and used for most views and XMLAttributes lookups. Several inputs
     * and buttons use getContext() instead.
     */
    private Context context;

    /**
     * Creates only the broadcast receiver and the service connection here. All views are built
     * later in onCreate, so the view fields stay null until then.
     */
    DebugDialog(Context context)
    {
        super(context);
        this.context = context;
        AdReceiver receiver = new AdReceiver();
        // The back-reference is set before onStart registers the receiver, so AdReceiver.onReceive
        // always has a dialog on which to call updateWaterfallStatus.
        receiver.dialog = this;
        adReceiver = receiver;
        // Bound in onCreate and unbound in dismiss. Once connected, the queue listing follows the
        // service through onAdQueueUpdated.
        serviceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(final ComponentName componentName, final IBinder iBinder)
            {
                // This is set here as well as from bindService's return value, so the flag is true
                // whenever the service has actually connected.
                boundToAdLoadingService = true;
                adLoadingService = ((AdLoadingService.AdLoadingBinder) iBinder).getService();
                // The dialog registers as the listener before drawing, so queue changes after this
                // point also reach onAdQueueUpdated.
                adLoadingService.setAdQueueListener(DebugDialog.this);
                // Draws the current queue immediately instead of waiting for the first change the
                // service reports.
                onAdQueueUpdated();
            }

            @Override
            public void onServiceDisconnected(final ComponentName componentName)
            {
                // Only the service reference is cleared. The bound flag stays true, and the
                // adLoadingService null check in onAdQueueUpdated is what stops further redraws.
                adLoadingService = null;
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Used for the header, which spans the full width and is only as tall as its text.
        LinearLayout.LayoutParams mLlParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The window feature must be requested before setContentView, which runs at the very end
        // of onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setBackgroundDrawable(DialogDrawables.getDialogBackground(context));

        final LinearLayout layout = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(params);
        layout.setBackgroundColor(Color.WHITE);

        // Build the header.
        final LinearLayout headerLinearLayout = new LinearLayout(context);
        headerLinearLayout.setOrientation(LinearLayout.VERTICAL);
        final TextView headerTextView = new TextView(context);
        headerTextView.setText("Debug Dialog");
        headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        headerTextView.setTextColor(XMLAttributes.getInstance(context).getDialogHeaderTextColor());
        headerTextView.setBackgroundColor(XMLAttributes.getInstance(context).getDialogHeaderBackgroundColor());
        // Padding is 20dp on the left, 20dp on top, none on the right and 16dp at the bottom, each
        // converted to pixels and rounded up. For example, at a density of 1.5, 20dp gives 30px
        // and 16dp gives 24px. Each value falls back to 0 when context is null.
        headerTextView.setPadding(context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                context.getResources().getDisplayMetrics())) : 0,
                context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                        context.getResources().getDisplayMetrics())) : 0, 0, context != null ?
                        (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                                context.getResources().getDisplayMetrics())) : 0);

        headerLinearLayout.addView(headerTextView);
        layout.addView(headerLinearLayout, mLlParams);
        // Scrollable content.

        final ScrollView scrollView = new ScrollView(context);

        // With a height of 0 and a weight of 2, the vertical parent sizes the scroll view from its
        // weight share instead of from its content.
        LinearLayout.LayoutParams scrollViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0, 2);

        // Adds 20dp of margin above and below the scroll view, separating it from the header and
        // the footer.
        scrollViewParams.topMargin = context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                context.getResources().getDisplayMetrics())) : 0;
        scrollViewParams.bottomMargin = context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                context.getResources().getDisplayMetrics())) : 0;

        // When the content is shorter than the viewport, fillViewport stretches contentLayout to
        // fill it.
        scrollView.setFillViewport(true);
        scrollView.setLayoutParams(scrollViewParams);
        // Adds 20dp of horizontal padding on each side and none vertically, since the margins
        // already space it vertically.
        scrollView.setPadding(context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                context.getResources().getDisplayMetrics())) : 0, 0,
                context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                        context.getResources().getDisplayMetrics())) : 0, 0);

        // Captured as final so the click and check listeners can read and write the same
        // ClientConfig after onCreate returns. The text views below take a one-time snapshot of
        // its values and are not refreshed.
        final ClientConfig clientConfig = CalldoradoApplication.getInstance(context).getClientConfig();

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        // Starts with no text. It is filled only after a numeric timeout is submitted and the
        // one-shot connection in that path reads the start command id.
        startCmdView = new TextView(context);
        startCmdView.setTextColor(Color.BLACK);

        // These two labels are placeholders until a numeric timeout submit replaces them with
        // "Active waterfalls = n" and "Buffersize = n".
        activeWaterfallsView = new TextView(context);
        activeWaterfallsView.setText("Active wazerfalls");
        activeWaterfallsView.setTextColor(Color.BLACK);

        bufferSizeView = new TextView(context);
        bufferSizeView.setText("Buffersize");
        bufferSizeView.setTextColor(Color.BLACK);

        TextView aftercallTextView = new TextView(context);
        aftercallTextView.setText("Aftercall created at = " + clientConfig.getAftercallCreatedAt()
                + "\nLoad type = " + clientConfig.getLoadType());
        aftercallTextView.setTextColor(Color.BLACK);

        LinearLayout resetTimeoutLL = new LinearLayout(context);
        resetTimeoutLL.setOrientation(LinearLayout.HORIZONTAL);

        // Width 0 with weight 1 splits the row into three equal columns for the label, the input
        // and the button.
        LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);

        TextView resetTimeoutTextView = new TextView(context);
        resetTimeoutTextView.setText("Set timeout in seconds: ");
        resetTimeoutTextView.setTextColor(Color.BLACK);

        // No input type is set, so the field accepts text. This lets it take the keywords
        // "staging" and "production" as well as a number of seconds.
        final EditText resetTimeoutInput = new EditText(getContext());
        resetTimeoutInput.setHint("(0=default)");
        resetTimeoutInput.setTextColor(Color.BLACK);

        Button okButton = new Button(getContext());

        okButton.setText("Ok");
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                // Three cases are checked in order: the word "staging" (in any letter case), then
                // "production", then a numeric string. For example, "Staging" switches the
                // endpoints, "30" stores a 30-second timeout, and "abc" or an empty field does
                // nothing.
                final String timeSeconds = resetTimeoutInput.getText().toString();
                if ("staging".equalsIgnoreCase(timeSeconds))
                {
                    // Switching to staging sets the flag, the static server URL and the stats URL,
                    // and marks the config as not loaded. The toast shows which server URL is now
                    // in use.
                    clientConfig.setStaging(true);
                    CalldoradoApplication.serverUrl = "https://staging-traffic.example";
                    clientConfig.setConfigLoaded(false);
                    clientConfig.setStatsUrl("https://stats.staging.example/r/Report.ashx");
                    Toast.makeText(context, "URL used = " + CalldoradoApplication.serverUrl, Toast.LENGTH_SHORT).show();
                }
                else if ("production".equalsIgnoreCase(timeSeconds))
                {
                    // Mirrors the staging branch with the production endpoints. setStatsUrl and
                    // setConfigLoaded run in the opposite order, but the resulting state is the
                    // same.
                    clientConfig.setStaging(false);
                    CalldoradoApplication.serverUrl = "https://traffic.example";
                    clientConfig.setStatsUrl("https://stats.example/r/Report.ashx");
                    clientConfig.setConfigLoaded(false);
                    Toast.makeText(context, "URL used = " + CalldoradoApplication.serverUrl, Toast.LENGTH_SHORT).show();
                } else if (!TextUtils.isEmpty(timeSeconds) && CalldoradoUtils.isNumeric(timeSeconds))
                {
                    // The hint says 0 selects the default. The value is stored in clientConfig
                    // first, and the connection below reads it back from clientConfig rather than
                    // using this local.
                    final long time = Long.valueOf(timeSeconds);
                    clientConfig.setDebugAdTimeout(time);
                    DebugLog.d(TAG, "time = " + timeSeconds);

                    Intent intent = new Intent(DebugDialog.this.getContext(), AdLoadingService.class);
                    // Each numeric submit binds again with a new anonymous connection. It pushes
                    // the stored timeout to the service and then refreshes the three counter
                    // views. Binding starts the service if it is not running.
                    DebugDialog.this.getContext().bindService(intent, new ServiceConnection()
                    {
                        @Override
                        public void onServiceConnected(final ComponentName componentName, final IBinder iBinder)
                        {
                            DebugLog.d(TAG, "binding to AdLoadingService to set debug time");
                            DebugLog.d(TAG, "clientConfig.getDebugAdTimeout() = " + clientConfig.getDebugAdTimeout());
                            // The binder is cast to AdLoadingService's own binder type to reach
                            // the running service instance.
                            AdLoadingService service = ((AdLoadingService.AdLoadingBinder) iBinder).getService();
                            service.setDebugAdTimeout(clientConfig.getDebugAdTimeout());
                            Toast.makeText(DebugDialog.this.getContext(), "Debug time updated = " + timeSeconds, Toast.LENGTH_SHORT).show();
                            // The three counters are read right after the timeout is applied and
                            // written into the placeholder views created earlier in onCreate.
                            int
                                    startCmdId =
                                    service.getStartCommandId();
                            int
                                    activeWaterfalls =
                                    service.getActiveWaterfallCount();
                            int
                                    bufferSize =
                                    service.getBufferSize();

                            startCmdView.setText("start cmd id = " + startCmdId);
                            activeWaterfallsView.setText("Active waterfalls = " + activeWaterfalls);
                            bufferSizeView.setText("Buffersize = " + bufferSize);
                            activeWaterfallsView.invalidate();
                            bufferSizeView.invalidate();
                            startCmdView.invalidate();
                            // Unbinding inside onServiceConnected makes this a one-shot binding.
                            // The dialog's own serviceConnection, bound at the end of onCreate, is
                            // separate and stays bound.
                            DebugDialog.this.getContext().unbindService(this);
                        }

                        @Override
                        public void onServiceDisconnected(final ComponentName componentName)
                        {
                            // Only logs. This connection holds no state that would need clearing.
                            DebugLog.d(TAG, "unbinding from AdLoadingService");
                        }
                    }, Context.BIND_AUTO_CREATE);
                }
            }
        });
        resetTimeoutLL.addView(resetTimeoutTextView, lpRow);
        resetTimeoutLL.addView(resetTimeoutInput, lpRow);
        resetTimeoutLL.addView(okButton, lpRow);


        // A horizontal row holding the "Displayed ad info" title, with adInfoView added after it
        // further down.
        adInfoLayout = new LinearLayout(context);
        adInfoLayout.setOrientation(LinearLayout.HORIZONTAL);
        TextView adInfoViewTitle = new TextView(context);
        adInfoViewTitle.setText("Displayed ad info = ");
        adInfoViewTitle.setTextColor(Color.BLACK);
        adInfoLayout.addView(adInfoViewTitle);

        TextView marketingTextView = new TextView(getContext());
        marketingTextView.setTextColor(Color.BLACK);
        // A one-time snapshot of the referrer and the two timing values from clientConfig.
        marketingTextView.setText("Referrer = " + clientConfig.getReferrer()
                + "\nTimeAPI = " + clientConfig.getTimeApi()
                + "\nTimeBroadcast = " + clientConfig.getTimeBroadcast());

        TextView isPremiumTextView = new TextView(context);
        isPremiumTextView.setTextColor(Color.BLACK);
        PurchaseData purchaseData = clientConfig.getPurchaseData();
        // "Is premium" is shown as the negation of isAdsEnabled, so ads enabled prints false. When
        // purchaseData is null, the last line prints "null" instead of calling getSku.
        isPremiumTextView.setText("Is premium = " + !clientConfig.isAdsEnabled() +
                "\nOwned itens = " + clientConfig.getOwnedItems() +
                "\nActive subs = " + clientConfig.getActiveSubscriptions() +
                "\nSku from app = " + clientConfig.getAppSku() +
                "\nSku from cdo = " + ((purchaseData != null) ? purchaseData.getSku() : null)
        );


        TextView Api = new TextView(context);
        Api.setTextColor(Color.BLACK);
        // Shows the app's target SDK version as read by CalldoradoUtils.getTargetSdkVersion.
        Api.setText("Target SDK = " + CalldoradoUtils.getTargetSdkVersion(context));

        TextView sdkUsed = new TextView(context);
        sdkUsed.setTextColor(Color.BLACK);
        // The comma-separated library list is shown one entry per line by replacing each comma
        // with a newline.
        sdkUsed.setText("com.google.android.gms:play-services-ads:15.0.0,com.facebook.android:audience-network-sdk:4.99.3,com.mopub:mopub-sdk-banner:4.15.0,com.smaato:soma:6.1.1,com.flurry.android:ads:8.2.0"
                .replace(",", "\n"));

        adInfoView = new TextView(context);
        adInfoView.setTextColor(Color.BLACK);
        adInfoLayout.addView(adInfoView);

        TextView adTimerDebugTextView = new TextView(context);
        adTimerDebugTextView.setTextColor(Color.BLACK);
        // Two groups are shown: values taken straight from the server getters on clientConfig, and
        // values looked up by key in the web settings through readWebSetting.
        adTimerDebugTextView.setText("FROM SERVER"
                + "\nTutela: " + clientConfig.getTutelaFromServer()
                + "\nMarsMedia: " + clientConfig.getMarsMediaFromServer()
                + "\nP3: " + clientConfig.getP3FromServer()
                + "\n\nFROM WEB"
                + "\nTutela: " + CalldoradoUtils.readWebSetting(clientConfig.getWebSettings(), clientConfig.getTutelaWebKey())
                + "\nMarsMedia: " + CalldoradoUtils.readWebSetting(clientConfig.getWebSettings(), clientConfig.getMarsMediaWebKey())
                + "\nP3: " + CalldoradoUtils.readWebSetting(clientConfig.getWebSettings(), clientConfig.getP3WebKey()));

        // Declared final so the callbacks below can disable the button and change its label while
        // the request runs.
        final Button sendConfigBtn = new Button(getContext());
        sendConfigBtn.setText("Send config");
        sendConfigBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The button is disabled while the sync runs so it cannot be started twice.
                // onComplete restores the label and re-enables it.
                DebugHelper.sendConfig(getContext(), new DebugHelper.RequestCallback()
                {
                    @Override
                    public void onStart()
                    {
                        sendConfigBtn.setEnabled(false);
                        sendConfigBtn.setText("Sending config...");
                    }

                    @Override
                    public void onComplete()
                    {
                        sendConfigBtn.setEnabled(true);
                        sendConfigBtn.setText("Send config");
                    }
                });
            }
        });
        LinearLayout debugConfig = new LinearLayout(getContext());
        debugConfig.setOrientation(LinearLayout.HORIZONTAL);

        TextView debugConfigTxt = new TextView(context);
        debugConfigTxt.setTextColor(Color.BLACK);
        debugConfigTxt.setText("Debug config");

        final CheckBox debugConfigCheckBox = new CheckBox(getContext());
        // The checked state is set before the listener is attached, so loading the current value
        // does not write back to clientConfig.
        debugConfigCheckBox.setChecked(clientConfig.isDebugConfig());
        debugConfigCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(final CompoundButton checkBox, final boolean b)
            {
                // Every toggle is written straight into clientConfig. There is no confirm step.
                clientConfig.setDebugConfig(b);
            }
        });

        final Button getConfigBtn = new Button(getContext());
        getConfigBtn.setText("Update config");
        getConfigBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Uses the same pattern as the send button: disable and relabel in onStart, then
                // restore in onComplete, so a second fetch cannot start while one is running.
                DebugHelper.fetchConfig(getContext(), new DebugHelper.RequestCallback()
                {
                    @Override
                    public void onStart()
                    {
                        getConfigBtn.setEnabled(false);
                        getConfigBtn.setText("Getting config...");
                    }

                    @Override
                    public void onComplete()
                    {
                        getConfigBtn.setEnabled(true);
                        getConfigBtn.setText("Update config");
                    }
                });
            }
        });

        debugConfig.addView(debugConfigTxt);
        debugConfig.addView(debugConfigCheckBox);
        debugConfig.addView(getConfigBtn);

        TextView clientConfigTxt = new TextView(context);
        clientConfigTxt.setTextColor(Color.BLACK);
        // Dumps the whole ClientConfig toString once at creation. The same text is also logged
        // when the section is added.
        clientConfigTxt.setText(clientConfig.toString());

        LinearLayout dummyTiwStatusCodeLayout = new LinearLayout(getContext());
        dummyTiwStatusCodeLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView dummyTiwStatusCodeText = new TextView(context);
        dummyTiwStatusCodeText.setTextColor(Color.BLACK);
        dummyTiwStatusCodeText.setText("Dummy http code");

        dummyTiwStatusCodeLayout.addView(dummyTiwStatusCodeText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final EditText dummyTiwStatusCodeInput = new EditText(getContext());
        // A number input type makes the keyboard offer digits for the status code.
        dummyTiwStatusCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The hint shows the currently stored code, so an empty field still tells the user the
        // active value.
        dummyTiwStatusCodeInput.setHint(String.valueOf(clientConfig.getDummyHttpCode()));
        dummyTiwStatusCodeLayout.addView(dummyTiwStatusCodeInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button dummyTiwStatusCodeButton = new Button(getContext());
        dummyTiwStatusCodeButton.setText("ok");
        dummyTiwStatusCodeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {

                final String code = dummyTiwStatusCodeInput.getText().toString();
                // An empty field is ignored. Otherwise the text is parsed with Integer.valueOf and
                // stored as the dummy HTTP code.
                if (!TextUtils.isEmpty(code))
                {
                    DebugLog.d(TAG, "Code = " + code);
                    clientConfig.setDummyHttpCode(Integer.valueOf(code));
                    Toast.makeText(DebugDialog.this.getContext(), "Code set to " + code, Toast.LENGTH_SHORT).show();
                    // After storing, the field is cleared and its hint updated, so the row keeps
                    // showing the stored value without leaving text in the input.
                    dummyTiwStatusCodeInput.setText("");
                    dummyTiwStatusCodeInput.setHint(String.valueOf(code));
                }
            }
        });
        dummyTiwStatusCodeLayout.addView(dummyTiwStatusCodeButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout statTimerLayout = new LinearLayout(getContext());
        statTimerLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView statTimerText = new TextView(context);
        statTimerText.setTextColor(Color.BLACK);
        statTimerText.setText("Stat timer");

        statTimerLayout.addView(statTimerText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final EditText statTimerInput = new EditText(getContext());
        statTimerInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        statTimerInput.setHint("Milliseconds");
        statTimerLayout.addView(statTimerInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button statTimerButton = new Button(getContext());
        statTimerButton.setText("ok");
        statTimerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {

                final String code = statTimerInput.getText().toString();
                // Same flow as the dummy code row, but the text is parsed as a long number of
                // milliseconds and the input is not cleared afterward.
                if (!TextUtils.isEmpty(code))
                {
                    DebugLog.d(TAG, "Code = " + code);
                    clientConfig.setStatTimer(Long.valueOf(code));
                    Toast.makeText(DebugDialog.this.getContext(), "Timer set to " + code, Toast.LENGTH_SHORT).show();
                }
            }
        });
        statTimerLayout.addView(statTimerButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));


        LinearLayout waterfallStatusLayout = new LinearLayout(getContext());
        waterfallStatusLayout.setOrientation(LinearLayout.VERTICAL);


        TextView waterfallLbl = new TextView(context);
        waterfallLbl.setTextColor(Color.BLACK);
        waterfallLbl.setText("\nWaterfall status:");
        waterfallStatusLayout.addView(waterfallLbl, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));


        waterfallStatusView = new TextView(getContext());
        waterfallStatusView.setTextColor(Color.BLACK);
        // The first fill of the waterfall text runs here, after waterfallStatusView exists. Later
        // refreshes come from AdReceiver when an "ad-received-status" broadcast arrives.
        updateWaterfallStatus();

        waterfallStatusLayout.addView(waterfallStatusView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Fixes the on-screen order of the sections from top to bottom. The queue listing from
        // onAdQueueUpdated is appended later, below statTimerLayout.
        contentLayout.addView(waterfallStatusLayout);
        contentLayout.addView(createNewDevider());
        contentLayout.addView(Api);
        contentLayout.addView(createNewDevider());
        contentLayout.addView(createNewDevider());
        contentLayout.addView(marketingTextView);
        contentLayout.addView(createNewDevider());
        contentLayout.addView(startCmdView);
        contentLayout.addView(activeWaterfallsView);
        contentLayout.addView(bufferSizeView);
        contentLayout.addView(createNewDevider());
        contentLayout.addView(aftercallTextView);
        contentLayout.addView(createNewDevider());
        contentLayout.addView(resetTimeoutLL);
        contentLayout.addView(createNewDevider());
        contentLayout.addView(isPremiumTextView);
        contentLayout.addView(createNewDevider());
        contentLayout.addView(sdkUsed);
        contentLayout.addView(createNewDevider());
        contentLayout.addView(adInfoLayout);
        contentLayout.addView(createNewDevider());
        contentLayout.addView(adTimerDebugTextView);
        contentLayout.addView(createNewDevider());
        contentLayout.addView(sendConfigBtn);
        contentLayout.addView(debugConfig);
        contentLayout.addView(createNewDevider());
        contentLayout.addView(clientConfigTxt);
        DebugLog.d(TAG, clientConfig.toString());
        contentLayout.addView(createNewDevider());
        contentLayout.addView(dummyTiwStatusCodeLayout);
        contentLayout.addView(statTimerLayout);
        scrollView.addView(contentLayout);
        layout.addView(scrollView, scrollViewParams);

        // Build the footer.
        final LinearLayout footerLinearLayout = new LinearLayout(context);

        // Full width with weight 1, so a single footer button takes the whole row.
        LinearLayout.LayoutParams footerItemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        final Button footerTextView = new Button(context);

        footerTextView.setText(android.R.string.ok);
        footerTextView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        footerTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        footerTextView.setTextColor(XMLAttributes.getInstance(context).getDialogButtonTextColor());
        footerTextView.setBackgroundColor(XMLAttributes.getInstance(context).getDialogButtonBackgroundColor());
        footerTextView.setClickable(true);
        // The touch listener only handles the pressed look. It tints the background on ACTION_DOWN
        // and clears the tint on ACTION_UP or ACTION_CANCEL.
        footerTextView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent)
            {
                switch (motionEvent.getAction())
                {
                    case (MotionEvent.ACTION_DOWN):
                    {
                        Button v = (Button) view;
                        // SRC_ATOP draws a partly transparent white over the existing background
                        // without replacing it, so clearColorFilter restores the original look.
                        v.getBackground().setColorFilter(0xAAFFFFFF, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case (MotionEvent.ACTION_UP):
                    case (MotionEvent.ACTION_CANCEL):
                    {
                        Button v = (Button) view;
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }


                // Returning false leaves the event unconsumed, so the normal click handling still
                // runs and the click listener's dismiss fires.
                return false;
            }
        });

        footerTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Goes through the overridden dismiss, so the service listener is cleared and the
                // connection unbound before the dialog closes.
                dismiss();
            }
        });


        final LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

        // Adds 10dp of vertical padding, and the line below sets a 40dp minimum height, both
        // converted to pixels and rounded up.
        footerTextView.setPadding(0, context != null ? (int) Math.ceil(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics())) : 0, 0, context != null ? (int) Math.ceil(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics())) : 0);

        footerTextView.setMinHeight(context != null ? (int) Math.ceil(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics())) : 0);

        // On Lollipop and later, the button sits inside a FrameLayout painted in the button
        // colour, and its own background is replaced by the drawable from createButtonBackground
        // built with the selector colour. Older versions put the button directly in the footer
        // with the DialogDrawables background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            FrameLayout frameLayout = new FrameLayout(context);
            frameLayout.setBackgroundColor(XMLAttributes.getInstance(context).getDialogButtonBackgroundColor());
            frameLayout.addView(footerTextView);
            footerLinearLayout.addView(frameLayout, footerItemParams);
            Context buttonContext = context;
            int selectorColor = XMLAttributes.getInstance(context).getButtonSelectorColor();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                footerTextView.setBackground(CalldoradoUtils.createButtonBackground(
                        buttonContext.getApplicationContext(), footerTextView, selectorColor, false));
            }
        } else
        {
            footerTextView.setBackgroundDrawable(
                    DialogDrawables.getButtonBackground(context));
            footerLinearLayout.addView(footerTextView, footerItemParams);
        }


        // The footer is added last, so it sits below the scroll view.
        layout.addView(footerLinearLayout, footerParams);

        // This binds the shared serviceConnection. dismiss() unbinds that same object.
        Intent intent = new Intent(getContext(), AdLoadingService.class);
        // Storing bindService's return value lets dismiss unbind even if onServiceConnected has
        // not run yet. Binding happens before setContentView, and onServiceConnected is delivered
        // afterward on the main thread.
        boundToAdLoadingService = getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        setContentView(layout);

    }

    /**
     * Rebuilds the waterfall text from the zone selected by key, writing one line per AdProfile:
     * "name status" when the profile is loaded, otherwise "name waiting...". For example, profiles
     * A (loaded, status S) and B (not loaded) give "A S\nB waiting...\n". It runs from onCreate
     * and from AdReceiver.
     */
    void updateWaterfallStatus()
    {
        // The key is converted with AdProfileType.fromValue to pick the zone from the ad zone
        // list.
        int key = 2;
        // An install has no zones until the waterfall editor stores some: the text stays as it is.
        ZoneConfig zone = CalldoradoApplication.getInstance(context).getAdProfileManager().getAdZoneList()
                .getZone(AdProfileType.fromValue(key));
        if (zone == null) return;
        AdProfileList adProfileModels = zone.getAdProfiles();

        DebugLog.d(TAG, "adProfileModels size = " + adProfileModels.size());
        // The text is blanked first and then set to the built string, so a profile list with no
        // entries leaves the view empty.
        waterfallStatusView.setText("");
        StringBuilder sb = new StringBuilder();
        for (AdProfile adProfileModel : adProfileModels)
        {

            DebugLog.i(TAG, adProfileModel.toString());

            if (adProfileModel.isLoaded())
            {
                sb.append(adProfileModel.getName()).append(" ").append(adProfileModel.getStatus()).append("\n");
            } else
            {
                sb.append(adProfileModel.getName()).append(" waiting...\n");
            }
        }

        waterfallStatusView.setText(sb);
        waterfallStatusView.invalidate();

    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The receiver is registered only between onStart and onStop, so broadcasts refresh the
        // waterfall text only while the dialog is started. LocalBroadcastManager delivers them on
        // the main thread, where view updates are allowed.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(adReceiver, new IntentFilter("ad-received-status"));
    }

    @Override
    protected void onStop()
    {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(adReceiver);
        super.onStop();
    }

    @Override
    public void dismiss()
    {
        // Unbinding a connection that is not bound throws IllegalArgumentException, so unbinding
        // is gated on the flag set when onCreate binds.
        DebugLog.d(TAG, "dismiss, boundToAdLoadingService = " + boundToAdLoadingService);
        if (adLoadingService != null)
        {
            // The listener is cleared before unbinding so the service stops calling
            // onAdQueueUpdated on a dialog that is closing.
            adLoadingService.setAdQueueListener(null);
        }
        if (boundToAdLoadingService)
        {
            getContext().unbindService(serviceConnection);
            boundToAdLoadingService = false;
        }
        // The superclass dismiss runs last, after the service ties are released.
        super.dismiss();
    }

    @Override
    public void onAdQueueUpdated()
    {
        // Both checks are needed. The flag can be true from bindService before the service
        // reference arrives, and the reference is null after onServiceDisconnected.
        if (boundToAdLoadingService && adLoadingService != null)
        {
            if (adQueueLayout != null)
            {
                // Removing the previous listing first keeps repeated updates from stacking several
                // copies in contentLayout.
                contentLayout.removeView(adQueueLayout);
                contentLayout.invalidate();
            }
            adQueueLayout = new LinearLayout(getContext());
            adQueueLayout.setOrientation(LinearLayout.VERTICAL);

            // The queue is read twice, once for its size in the header and once to walk its items.
            // For example, a queue of three items gives a header reading "length is = 3" followed
            // by three item views.
            AdQueue adQueue = adLoadingService.getAdQueue();
            TextView textView = new TextView(getContext());
            textView.setTextColor(Color.BLACK);
            textView.setText("\n\r---------------------------------------" +
                    "\n\r" +
                    "\nAd queue buffer length is = " + adQueue.size() + "\n");
            DebugLog.d(TAG, "Ad queue buffer length is = " + adQueue.size());
            adQueueLayout.addView(textView);
            for (AdBufferItem adBufferItem : adQueue)
            {
                TextView adQueueDebugTextView = new TextView(getContext());
                adQueueDebugTextView.setText("Ad buffer item = " + adBufferItem.getDescription(getContext()) +
                        "\n\n\r---------------------------------------" +
                        "\n\r\n");
                // getDescription is called twice per item, once for the view text and once for the
                // log line.
                DebugLog.d(TAG, "Ad buffer item = " + adBufferItem.getDescription(getContext()));
                adQueueDebugTextView.setTextColor(Color.BLACK);
                adQueueLayout.addView(adQueueDebugTextView);
            }
            // The listing is appended at the end of contentLayout, below every section built in
            // onCreate.
            contentLayout.addView(adQueueLayout);
            contentLayout.invalidate();
        }

    }

    /**
     * Returns a new TextView on every call because a view can have only one parent, and each
     * separator in contentLayout needs its own instance.
     */
    private TextView createNewDevider()
    {
        TextView devider = new TextView(context);
        devider.setText("\n\r---------------------------------------\n\r");
        devider.setTextColor(Color.BLACK);

        return devider;
    }


}

/*
 * Builds a scrollable debug page entirely in code and returns it from onCreateView. The page holds
 * a text summary of server and client values, send and fetch buttons that hand off to DebugHelper,
 * and checkboxes that write straight into the shared ClientConfig. It also has a password-gated
 * switch between staging and production, a demo-mode toggle that drives AdLoadingService, a row of
 * five numbered buttons that picks a stored layout index, and a dump of the whole config.
 * onCreateView must run first, because it fills the context and clientConfig fields that every
 * listener and createFanLayout read.
 */
package com.calldorado.android.ui.debugDialogItems.debugFragments;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.android.ad.AdLoadingService;
import com.calldorado.android.ui.debugDialogItems.DebugHelper;
import com.calldorado.util.CalldoradoUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ServerCalldoradoFragment extends Fragment {

    /**
     * Taken from the container in onCreateView rather than from getContext(); it stays null until
     * the first view is created, and each listener and createFanLayout uses it.
     */
    Context context;
    CalldoradoApplication application;
    /**
     * The shared settings object from the application singleton; every listener on this page
     * writes to it directly, so a change takes effect at once with no separate save step.
     */
    ClientConfig clientConfig;
    public static final String TAG = ServerCalldoradoFragment.class.getSimpleName();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // container must be non-null here, so the fragment has to be inflated into a parent view;
        // a null container throws before anything is built.
        context = container.getContext();
        application = CalldoradoApplication.getInstance(context);
        clientConfig = application.getClientConfig();

        ViewGroup scrollView = DebugHelper.createScrollView(context);

        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(context);
        title.setTextColor(Color.BLACK);
        // Built once per view creation, so values changed by the buttons below only show after the
        // page is recreated. Client values pass through CalldoradoUtils.resolveClientValue with the
        // client base, not the raw getters.
        title.setText("\n" +
                "FROM SERVER" + "\n" +
                "Tutela: " + clientConfig.getTutelaFromServer() + "\n" +
                "MarsMedia: " + clientConfig.getMarsMediaFromServer() + "\n" +
                "Tenjin: " + clientConfig.getTenjinFromServer() + "\n" +
                "P3: " + clientConfig.getP3FromServer() + "\n" +
                "\n" +
                "FROM CLIENT" + "\n" +
                "Tutela: " + CalldoradoUtils.resolveClientValue(clientConfig.getClientBase(), clientConfig.getTutelaFromClient()) + "\n" +
                "MarsMedia: " + CalldoradoUtils.resolveClientValue(clientConfig.getClientBase(), clientConfig.getMarsMediaFromClient()) + "\n" +
                "Tenjin: " + CalldoradoUtils.resolveClientValue(clientConfig.getClientBase(), clientConfig.getTenjinFromClient()) + "\n" +
                "P3: " + CalldoradoUtils.resolveClientValue(clientConfig.getClientBase(), clientConfig.getP3FromClient()));
        rootLayout.addView(title);

        rootLayout.addView(DebugHelper.createDivider(context));

        final Button sendButton = new Button(getContext());
        sendButton.setText("Send config");
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The callback disables the button and relabels it in onStart, and restores both
                // only in onComplete, so the button cannot be pressed again until DebugHelper
                // reports the send finished.
                DebugHelper.sendConfig(getContext(), new DebugHelper.RequestCallback() {
                    @Override
                    public final void onStart() {
                        sendButton.setEnabled(false);
                        sendButton.setText("Sending config...");
                    }

                    @Override
                    public final void onComplete() {
                        sendButton.setEnabled(true);
                        sendButton.setText("Send config");
                    }
                });
            }
        });
        rootLayout.addView(sendButton);

        LinearLayout updateConfig = new LinearLayout(getContext());
        updateConfig.setOrientation(LinearLayout.HORIZONTAL);

        final TextView debugConfigText = new TextView(context);
        debugConfigText.setTextColor(Color.BLACK);
        debugConfigText.setText("Debug config");


        final CheckBox debugConfigCheckbox = new CheckBox(getContext());
        // Starts from the stored flag, and each toggle is written immediately; it does not fetch
        // by itself, so the Update config button is needed for a fetch under the new setting.
        debugConfigCheckbox.setChecked(clientConfig.isDebugConfig());
        debugConfigCheckbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                clientConfig.setDebugConfig(isChecked);
            }
        });

        final Button getConfig = new Button(getContext());
        getConfig.setText("Update config");
        getConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The same disable-and-restore pattern as the send button, driven by DebugHelper's
                // fetch callbacks.
                DebugHelper.fetchConfig(getContext(), new DebugHelper.RequestCallback() {
                    @Override
                    public final void onStart() {
                        getConfig.setEnabled(false);
                        getConfig.setText("Getting config...");
                    }

                    @Override
                    public final void onComplete() {
                        getConfig.setEnabled(true);
                        getConfig.setText("Update config");
                    }
                });
            }
        });


        updateConfig.addView(debugConfigText);
        updateConfig.addView(debugConfigCheckbox);
        updateConfig.addView(getConfig);
        rootLayout.addView(updateConfig);


        rootLayout.addView(DebugHelper.createDivider(context));

        final LinearLayout reportingTextLayout = new LinearLayout(getContext());
        reportingTextLayout.setOrientation(LinearLayout.HORIZONTAL);

        final CheckBox devModeCheckbox = new CheckBox(getContext());
        // The label names the environment the user would switch to, so a checked box (staging)
        // reads "Switch to production".
        devModeCheckbox.setChecked(clientConfig.isStaging());
        devModeCheckbox.setText(devModeCheckbox.isChecked() ? "Switch to production" : "Switch to staging");
        devModeCheckbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A denial setting the box back to the stored state asks for no password again.
                if (isChecked == clientConfig.isStaging()) return;

                // The requested state is copied into a final local so the callbacks can still read
                // it after the dialog closes.
                final boolean devIsChecked = isChecked;
                PasswordCallback passwordCallback = new PasswordCallback() {
                    @Override
                    public final void onConfirmed() {
                        // The box already shows the requested state when the password matches, so
                        // this call changes nothing and does not fire the listener again.
                        devModeCheckbox.setChecked(devIsChecked);
                        devModeCheckbox.setText(devIsChecked ? "Switch to production" : "Switch to staging");
                        // The staging flag, the static server URL and the stats URL are switched
                        // together, so all three always describe the same environment.
                        clientConfig.setStaging(devIsChecked);
                        CalldoradoApplication.serverUrl = devIsChecked ? "https://staging-traffic.sdk.example" : "https://traffic.sdk.example";
                        clientConfig.setStatsUrl(devIsChecked ? "https://stats.staging.sdk.example/r/Report.ashx" : "https://stats.sdk.example/r/Report.ashx");
                        // Cleared last, after both URLs change, so the stored config is no longer
                        // marked valid once the environment differs from the one it was loaded
                        // for.
                        clientConfig.setConfigValid(false);

                    }

                    @Override
                    public final void onDenied() {
                        // A denial sets the box back to the stored state, whichever direction
                        // was requested.
                        devModeCheckbox.setChecked(clientConfig.isStaging());
                    }
                };

                // The dialog has only a positive button, so leaving it by any other means goes
                // through the cancel listener below.
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                alert.setTitle("Restricted");
                alert.setMessage("Enter the password");

                final EditText input = new EditText(getContext());
                alert.setView(input);

                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // An empty entry, a wrong entry and a cancel all end in onDenied, so the
                        // box always returns to the stored state unless the password matches.
                        String value = input.getText().toString();

                        if (!TextUtils.isEmpty(value)) {
                            // The password is today's date in the form ddMMEyy
                            StringBuilder sb = new StringBuilder();
                            Date today = new Date();
                            // The comparison is exact and case-sensitive, and the day-name part of
                            // the pattern is formatted in the device's default locale, so the
                            // expected text depends on both the device clock and the device
                            // language.
                            sb.append(new SimpleDateFormat("ddMMEyy").format(today));
                            if (sb.toString().equals(value)) {
                                Toast.makeText(getContext(), "Match!", Toast.LENGTH_SHORT).show();
                                if (passwordCallback != null) {

                                    passwordCallback.onConfirmed();
                                }
                            } else {
                                Toast.makeText(getContext(), "Wrong no match", Toast.LENGTH_SHORT).show();
                                if (passwordCallback != null) {
                                    passwordCallback.onDenied();
                                }
                            }
                        } else {
                            Toast.makeText(getContext(), "Wrong empty", Toast.LENGTH_SHORT).show();
                            if (passwordCallback != null) {
                                passwordCallback.onDenied();
                            }
                        }
                    }
                });


                // Back presses and touches outside the dialog count as cancels, which revert the
                // box through onDenied.
                alert.setCancelable(true);
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (passwordCallback != null) {
                            passwordCallback.onDenied();
                        }
                    }
                });
                alert.show();
            }
        });


        reportingTextLayout.addView(devModeCheckbox);

        rootLayout.addView(reportingTextLayout);

        rootLayout.addView(DebugHelper.createDivider(context));

        LinearLayout demoTextLayout = new LinearLayout(getContext());
        demoTextLayout.setOrientation(LinearLayout.HORIZONTAL);
        final CheckBox demoCheckbox = new CheckBox(getContext());
        demoCheckbox.setChecked(clientConfig.isDemoMode());
        demoCheckbox.setText("Demo mode");


        demoCheckbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The demo flag is stored before any service action is sent, on both branches.
                clientConfig.setDemoMode(isChecked);
                if (isChecked) {
                    // Turning demo on sets the override to -1 and then sends one NEW_CACHE_SIZE
                    // action followed by twenty REBOOT_INTENT actions, in that order.
                    clientConfig.setCacheSizeOverride(-1);

                    AdLoadingService.sendAction(context, "NEW_CACHE_SIZE");
                    for (int i = 0; i < 20; i++) {
                        AdLoadingService.sendAction(context, "REBOOT_INTENT");
                    }
                } else {
                    // Turning demo off sets the override to 0 and then binds; BIND_AUTO_CREATE
                    // starts the service if it is not running.
                    clientConfig.setCacheSizeOverride(0);
                    Intent i = new Intent(context, AdLoadingService.class);
                    // Binding is asynchronous, so the cache clear and the two actions run later,
                    // when onServiceConnected is called on the main thread.
                    context.bindService(i, new ServiceConnection() {
                        @Override
                        public final void onServiceConnected(ComponentName name, IBinder service) {
                            DebugLog.log(TAG, "binding to AdLoadingService to set debug time");
                            ((AdLoadingService.AdLoadingBinder) service).getService().getAdCache().clear();

                            AdLoadingService.sendAction(context, "NEW_CACHE_SIZE");
                            AdLoadingService.sendAction(context, "REBOOT_INTENT");
                            // Unbinds right after the work is done, so the connection is used once
                            // per toggle.
                            context.unbindService(this);
                        }

                        @Override
                        public final void onServiceDisconnected(ComponentName name) {
                            DebugLog.log(TAG, "unbinding from AdLoadingService");
                        }
                    }, Context.BIND_AUTO_CREATE);
                }
            }
        });
        demoTextLayout.addView(demoCheckbox);

        rootLayout.addView(demoTextLayout);

        rootLayout.addView(DebugHelper.createDivider(context));

        rootLayout.addView(createFanLayout());

        rootLayout.addView(DebugHelper.createDivider(context));

        TextView clientConfigText = new TextView(context);
        clientConfigText.setTextColor(Color.BLACK);
        // A snapshot of toString() taken when the view is built; later changes on this page do not
        // update it.
        clientConfigText.setText(clientConfig.toString());

        rootLayout.addView(clientConfigText);

        scrollView.addView(rootLayout);

        return scrollView;
    }

    /**
     * Keeps the page name "Server" in the arguments bundle, which Android restores when it
     * recreates the fragment.
     */
    public static ServerCalldoradoFragment newInstance() {
        Bundle args = new Bundle();
        args.putString("PAGE_NAME_KEY", "Server");
        ServerCalldoradoFragment fragment = new ServerCalldoradoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * For each time the dialog is shown, exactly one of these is called: onConfirmed when OK is
     * pressed with a matching entry, and onDenied on a wrong or empty entry or on a cancel.
     */
    interface PasswordCallback {
        void onConfirmed();

        void onDenied();
    }


    /**
     * createFanLayout fills these in the same loop that builds the buttons, so all five are set
     * before any click can happen; each click handler resets all five to black, and a later
     * onCreateView replaces them with new buttons.
     */
    Button fanButton0;
    Button fanButton1;
    Button fanButton2;
    Button fanButton3;
    Button fanButton4;


    /**
     * Adds a label and then five buttons numbered 0 to 4, with the stored layout index shown in
     * green. Each click repaints the whole row and saves the clicked index.
     */
    private LinearLayout createFanLayout() {
        LinearLayout fanLayout = new LinearLayout(context);
        fanLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        fanLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        final TextView fanText = new TextView(context);
        fanText.setLayoutParams(tvParams);
        fanText.setText("FAN Layout: ");
        fanText.setTextColor(Color.BLACK);

        fanLayout.addView(fanText);

        for (int i = 0; i < 5; i++) {
            // Each button is 40 dp wide, converted to pixels for this device.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(CalldoradoUtils.dpToPx(40, context), LinearLayout.LayoutParams.WRAP_CONTENT);
            // Read again on each pass of the loop but always the same value; if it is outside 0 to
            // 4, no button starts green.
            final int fanNr = CalldoradoApplication.getInstance(context).getClientConfig().getFanLayout();

            final Button but = new Button(context);
            but.setLayoutParams(params);
            but.setText(String.valueOf(i));
            if (fanNr == i) {
                but.setTextColor(Color.GREEN);
            } else {
                but.setTextColor(Color.BLACK);
            }

            // A copy of the loop index for the click handler, so each button saves its own number.
            final int activeButton = i;


            but.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fanButton0 != null) {
                        fanButton0.setTextColor(Color.BLACK);
                    }
                    if (fanButton1 != null) {
                        fanButton1.setTextColor(Color.BLACK);
                    }
                    if (fanButton2 != null) {
                        fanButton2.setTextColor(Color.BLACK);
                    }
                    if (fanButton3 != null) {
                        fanButton3.setTextColor(Color.BLACK);
                    }
                    if (fanButton4 != null) {
                        fanButton4.setTextColor(Color.BLACK);
                    }
                    // The clicked button turns green after the others turn black, and then its
                    // index is stored; the stored value and the green button therefore always
                    // match.
                    but.setTextColor(Color.GREEN);
                    CalldoradoApplication.getInstance(context).getClientConfig().setFanLayout(activeButton);
                }
            });

            // Maps the loop index to its field; the default branch is never reached, because i
            // only runs from 0 to 4.
            switch (i) {
                case 0:
                    fanButton0 = but;
                    break;
                case 1:
                    fanButton1 = but;
                    break;
                case 2:
                    fanButton2 = but;
                    break;
                case 3:
                    fanButton3 = but;
                    break;
                case 4:
                    fanButton4 = but;
                    break;
                default:
                    break;
            }

            fanLayout.addView(but);
        }
        return fanLayout;
    }
}

/*
 * Hosts a web opt-in page in a WebView and turns what happens there into permission and settings
 * state. onCreate picks the page address from the client config, with an EEA variant and a
 * permission-dependent alternative, and loads it with a JavaScript bridge, recording a shown flag
 * and timing once loading reaches 100%. Permission results for request code 0 are stored as
 * per-permission digits in shared preferences and echoed to the page through permissionCallback.
 * Leaving by back, leaving in the EEA through onPause, or calling finishOptIn sends control back
 * through CalldoradoPermissionHandler, which may continue the opt-in, or finish or refresh the
 * last SettingsActivity.
 */
package com.calldorado.permissions;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.callerid.SettingsNotifier;

import com.calldorado.analytics.StatsReceiver;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.android.R;
import com.calldorado.android.ui.SettingsActivity;
import com.calldorado.data.Setting;
import com.calldorado.util.CalldoradoUtils;
import com.calldorado.util.PermissionUtil;

import java.util.Locale;

@SuppressWarnings(
        {"WeakerAccess", "unused"})
public class DynamicOptIn extends Activity
{

    private static final String TAG = DynamicOptIn.class.getSimpleName();
    // Set the first time progress reaches 100, so the hide, the shown event, the showing flag and
    // the load timing happen once per activity instance.
    private boolean pageLoaded = false;
    // Set on any back press, even a blocked one, and checked by onPause so that a back exit does
    // not also run the EEA completion there.
    private boolean backPressed = false;
    private TextView progressText;
    private LinearLayout loadingLayout;

    private LinearLayout tryAgainLayout;

    WebView webView;

    // Milliseconds after backBlockStart during which back presses are swallowed; with both left at
    // 0 the check never blocks.
    private int backBlockDelay = 0;

    private long backBlockStart = 0;

    // Full page address including the lang query, kept so onTryAgain reloads exactly the same
    // page.
    private String url;

    // Assigned in onCreate; onPause and onStop read it, so they rely on onCreate having run first.
    private ClientConfig clientConfig;

    // Public so the back block can be started from outside this activity; it only takes effect
    // together with a non-zero setBackBlockDelay.
    public final void setBackBlockStart(long backBlockStart)
    {
        this.backBlockStart = backBlockStart;
    }

    public final void setBackBlockDelay(int backBlockDelay)
    {
        this.backBlockDelay = backBlockDelay;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        clientConfig = CalldoradoApplication.getInstance(DynamicOptIn.this).getClientConfig();

        // Stored so its difference from getOptInStartTime can be logged as the delay until the
        // activity was created.
        clientConfig.setOptInCreateTime(System.currentTimeMillis());

        DebugLog.log("timing", "optin create activity " + (clientConfig.getOptInCreateTime()
                - clientConfig.getOptInStartTime()));
        DebugLog.log(TAG, "Started from " + getIntent().getStringExtra("from"));
        // EEA users get index_eea.html, and the rewritten address is written back to the config;
        // because index_eea.html does not contain index.html, a second onCreate leaves it
        // unchanged.
        if (CalldoradoApplication.getInstance(DynamicOptIn.this).isInEea())
        {

            clientConfig
                    .setOptInUrl(clientConfig.getOptInUrl().replace("index.html", "index_eea.html"));
        }

        // Locale.toString gives a value such as en_US, so the query becomes ?lang=en_US.
        final String queryString = "?lang=" + Locale.getDefault().toString();
        url = clientConfig.getOptInUrl() + queryString;
        // A ';' splits the config value into two pages: the first is used by default and the
        // second once required permissions are held, e.g. a.html;b.html with permissions gives
        // b.html?lang=en_US.
        if (clientConfig.getOptInUrl().contains(";"))
        {

            url = clientConfig.getOptInUrl().split(";")[0] + queryString;
            if (clientConfig.getOptInUrl().split(";").length > 1 && CalldoradoPermissionHandler.hasRequiredPermissions(this))
            {
                url = clientConfig.getOptInUrl().split(";")[1] + queryString;
            }
        }
        DebugLog.log(TAG, "cdoUrl = " + url);

        FrameLayout mainRoot;
        mainRoot = (FrameLayout) View.inflate(DynamicOptIn.this, R.layout.activity_dynamic_optin,
                null);
        loadingLayout = mainRoot.findViewById(R.id.activity_dynamic_optin_loading_ll);
        tryAgainLayout = mainRoot.findViewById(R.id.activity_dynamic_optin_tryagain_ll);
        progressText = mainRoot.findViewById(R.id.spinner_progress_tv);

        // Any failure while setting up the WebView finishes the activity, yet setContentView below
        // still runs.
        try
        {

            webView = mainRoot.findViewById(R.id.activity_dynamic_optin_wv);
		
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);

            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            
            webView.getSettings().setAppCacheEnabled(true);
            
            webView.getSettings().setJavaScriptEnabled(true);
            // Page scripts reach an object built from this activity as window.Android, which only
            // works because JavaScript is enabled on the line above.
            webView.addJavascriptInterface(new CardScreenGroup(DynamicOptIn.this), "Android");

            webView.setWebChromeClient(new WebChromeClient()
            {
                @Override
                public void onProgressChanged(WebView view, int newProgress)
                {
                    // Progress can report 100 more than once, so the flag confines the hide, the
                    // stats event and the timing to the first time.
                    if (newProgress == 100 && !pageLoaded)
                    {
                        tryAgainLayout.setVisibility(View.GONE);
                        loadingLayout.setVisibility(View.GONE);

                        pageLoaded = true;
                        clientConfig.setOptInShowing(true);
                        StatsReceiver.logEventIfEnabled(DynamicOptIn.this, "optin_web_shown", null);

                        clientConfig.setOptInLoadedTime(System.currentTimeMillis());

                        DebugLog.log("timing", "web page loaded " + (clientConfig.getOptInLoadedTime()
                                - clientConfig.getOptInStartTime()));
                    }
                    // The percentage text updates on every progress call, including those after
                    // the page has loaded.
                    progressText.setText(newProgress + "%");
                }
            });
            webView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description,
                                            String failingUrl)
                {
                    // Load errors only produce a toast with the code and description; the page
                    // itself is left as it is.
                    Toast.makeText(DynamicOptIn.this,
                            "Webview errorcode=" + errorCode + ", error message=" + description,
                            Toast.LENGTH_LONG).show();
                }
            });
            // Loaded once JavaScript, the bridge and the clients are set, so the first page has them
            webView.loadUrl(url);

            // The loading view stays visible until progress first reaches 100.
            loadingLayout.setVisibility(View.VISIBLE);
        } catch (Exception e)
        {
            e.printStackTrace();
            finish();
        }

        setContentView(mainRoot);
    }


    @Override
    protected void onPause()
    {
        // Leaving the page other than by back, in the EEA, as a new user whose terms are not
        // accepted, counts as declining: EEA opt-in completes with false, and a SettingsActivity
        // still lacking required permissions is refreshed.
        if (!backPressed && CalldoradoApplication.getInstance(DynamicOptIn.this).isInEea()
                && !clientConfig.isEeaTermsAccepted() && clientConfig.isNewUser())
        {

            Activity lastActivity = CalldoradoPermissionHandler.getLastActivity();
            CalldoradoUtils.completeEeaOptIn(DynamicOptIn.this, false);
            if (!CalldoradoPermissionHandler.hasRequiredPermissions(this) && lastActivity instanceof SettingsActivity)
            {
                ((SettingsActivity) lastActivity).refreshSettings();
            }
        }
        super.onPause();
    }

    @Override
    protected void onStop()
    {

        // Clears the flag raised when the page finished loading, so the config no longer marks the
        // opt-in as showing.
        clientConfig.setOptInShowing(false);

        super.onStop();
    }

    @Override
    public void onBackPressed()
    {

        backPressed = true;
        try
        {
            // E.g. start 1000 and delay 3000 with a press at 2500 gives 1500 < 3000, so the press
            // is ignored and super.onBackPressed is skipped.
            if (System.currentTimeMillis() - backBlockStart < backBlockDelay)
            {
                DebugLog.log(TAG, "Back blocked!");
                return;
            }

            if (CalldoradoApplication.getInstance(DynamicOptIn.this).isInEea())
            {

                // In the EEA, back reports an empty permission result, completes EEA opt-in as
                // declined, and refreshes a SettingsActivity caller still missing required
                // permissions.
                CalldoradoPermissionHandler.handlePermissionResult(new String[0], new int[0]);

                Activity lastActivity = CalldoradoPermissionHandler.getLastActivity();
                CalldoradoUtils.completeEeaOptIn(DynamicOptIn.this, false);
                if (!CalldoradoPermissionHandler.hasRequiredPermissions(this) && lastActivity instanceof SettingsActivity)
                {
                    ((SettingsActivity) lastActivity).refreshSettings();
                }
            }
            else
            {
                // Outside the EEA, a SettingsActivity caller is closed; otherwise the opt-in
                // continues while permissions are missing, and with nothing missing an empty
                // result is reported.
                if (CalldoradoPermissionHandler.getLastActivity() instanceof SettingsActivity)
                {
                    ((SettingsActivity) CalldoradoPermissionHandler.getLastActivity()).finish();
                } else
                {

                    // A null list and an empty list both count as nothing missing.
                    if (CalldoradoPermissionHandler.getMissingPermissions(this) != null && !CalldoradoPermissionHandler
                            .getMissingPermissions(this).isEmpty())
                    {
                        CalldoradoPermissionHandler.continueOptIn(DynamicOptIn.this, false);

                    } else
                    {
                        CalldoradoPermissionHandler.handlePermissionResult(new String[0], new int[0]);
                    }
                }
                StatsReceiver.logEventIfEnabled(DynamicOptIn.this, "optin_web_click_back", null);
            }
        } catch (Exception e)
        {
            // Any failure in the routing above falls back to reporting an empty permission result.
            CalldoradoPermissionHandler.handlePermissionResult(new String[0], new int[0]);
        }

        // Reached on every unblocked press, so the activity closes after the routing above.
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 0 is handled; other codes and empty or null results store nothing.
        if (requestCode == 0 && grantResults != null && grantResults.length > 0)
        {
            for (int i = 0; i < grantResults.length; i++)
            {
                // Each result becomes a digit: 0 for granted, 1 for denied while a rationale may
                // still be shown, and 2 for denied with no rationale, which after a denial is how
                // Android reports don't ask again; results that are neither granted nor denied are
                // skipped.
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                {
                    updatePermissionStatus(permissions[i], 0);
                } else if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            permissions[i]))
                    {
                        updatePermissionStatus(permissions[i], 1);
                    } else
                    {
                        updatePermissionStatus(permissions[i], 2);
                    }
                }
            }
        }
    }

    private void updatePermissionStatus(String permissionName, int newStatus)
    {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(DynamicOptIn.this);
        // The stored string holds one digit per permission index and defaults to three zeros.
        String currentStatus = sharedPreferences.getString("permissionDeniedDoNotAskAgainStatus",
                "000");
        int permissionIndex = CalldoradoPermissionHandler.getPermissionIndex(permissionName);
        // Unknown permissions (index -1) and indexes past the end of the string leave both the
        // string and the page untouched.
        if (permissionIndex != -1 && permissionIndex < currentStatus
                .length())
        {
            // Only the digit at the index is replaced, e.g. 000 with index 1 and status 2 gives 0
            // + 2 + 0 = 020; the tail is appended only when the index is not the last one.
            String newString = currentStatus.substring(0, permissionIndex) + Integer
                    .toString(newStatus);
            if (permissionIndex < currentStatus.length() - 1)
            {
                newString = newString + currentStatus.substring(permissionIndex + 1);
            }
            // The page is told before the preference is written, and commit writes synchronously.
            sendPermissionCallback(permissionName, newStatus);

            sharedPreferences.edit()
                    .putString("permissionDeniedDoNotAskAgainStatus", newString)
                    .commit();
        }
        // On API 28 and above, READ_CALL_LOG also gets its own key, written whether or not it has
        // a slot in the digit string.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1 && permissionName.equals(Manifest.permission.READ_CALL_LOG))
        {
            sharedPreferences.edit().putString("newCallLogPermissionStatus", String.valueOf(newStatus)).commit();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void sendPermissionCallback(String permissionName, int status)
    {
        // Builds e.g. permissionCallback('android.permission.READ_CALL_LOG', '2'); the script's
        // return value is ignored.
        final String evaluateJavascriptString =
                "permissionCallback('" + permissionName + "', '" + status +
                        "')";
        webView.evaluateJavascript(evaluateJavascriptString, null);
    }

    //Query string containing information about the phone, the app state and version
    public final String buildQueryString()
    {
        StringBuilder sb = new StringBuilder();
        // Only the language part of the locale is sent, so en_US becomes en.
        String queryString = "lang=" + Locale.getDefault().toString().split("_")[0] + "&sdkInt=" +
                Build.VERSION.SDK_INT + "&targetSdk=" + CalldoradoUtils.getTargetSdk(DynamicOptIn.this) +
                "&cdoVersion=" + CalldoradoApplication.getInstance(DynamicOptIn.this).getSdkVersion() +
                "&newUser=" + CalldoradoApplication.getInstance(DynamicOptIn.this).getClientConfig().isNewUser();
        try
        {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            Rect rect = new Rect();
            Window window = getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rect);
            // The top of the visible frame is taken as the status bar height, e.g. 1920 pixels
            // minus a top of 72 gives a height of 1848; if measuring throws, width and height are
            // left out and the rest of the string is still returned.
            int statusBarHeight = rect.top;
            queryString +=
                    "&width=" + displayMetrics.widthPixels + "&height=" + (displayMetrics.heightPixels - statusBarHeight);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        sb.append(queryString);
        return sb.toString();
    }

    public final void finishOptIn()
    {
        // finish only schedules this activity's destruction, so the settings update and routing
        // below still run.
        finish();

        if (CalldoradoPermissionHandler.hasRequiredPermissions(this))
        {
            Activity callingActivity = CalldoradoPermissionHandler.getLastActivity();
	
            Setting setting;
		
            ClientConfig clientConfig = CalldoradoApplication.getInstance(callingActivity).getClientConfig();
		

            boolean step1Enabled = true;
            boolean step2Enabled, step3Enabled, step4_1Enabled, step4EnabledByDefault;
            boolean step4_2Enabled, step5_1Enabled, step5_2Enabled;
            boolean step6_1Enabled, step6_2Enabled;

            // READ_PHONE_STATE and WRITE_CONTACTS choose among three fixed flag sets;
            // ACCESS_COARSE_LOCATION decides step6_2 only when phone state is granted, and without
            // phone state step6_2 is always true.
            if (PermissionUtil.hasPermission(callingActivity, Manifest.permission.READ_PHONE_STATE))
            {
                step6_2Enabled = PermissionUtil.hasPermission(callingActivity, Manifest.permission.ACCESS_COARSE_LOCATION);

                if (PermissionUtil.hasPermission(callingActivity, Manifest.permission.WRITE_CONTACTS))
                {
                    step2Enabled = true;
                    step3Enabled = true;
                    step4_1Enabled = true;
                    step4EnabledByDefault = true;
                    step4_2Enabled = true;
                    step5_1Enabled = true;
                    step5_2Enabled = true;
                    step6_1Enabled = true;
                } else
                {
                    step2Enabled = false;
                    step3Enabled = true;
                    step4_1Enabled = false;
                    step4EnabledByDefault = true;
                    step4_2Enabled = false;
                    step5_1Enabled = true;
                    step5_2Enabled = false;
                    step6_1Enabled = true;
                }
            } else
            {
                step2Enabled = true;
                step3Enabled = false;
                step4_1Enabled = true;
                step4EnabledByDefault = false;
                step4_2Enabled = true;
                step5_1Enabled = false;
                step5_2Enabled = true;
                step6_1Enabled = false;
                step6_2Enabled = true;
            }

            setting = new Setting(step1Enabled, step2Enabled, step3Enabled, step4_1Enabled, step4EnabledByDefault, step4_2Enabled, step5_1Enabled, step5_2Enabled, step6_1Enabled, step6_2Enabled, true);

            clientConfig.setSetting(setting);
            // Each stored Setting bumps the update count before SettingsNotifier is told of the
            // change.
            clientConfig.setSettingUpdateCount(clientConfig.getSettingUpdateCount() + 1);

            new SettingsNotifier();
            SettingsNotifier.notifySettingsChanged(callingActivity, TAG);
            DebugLog.log(TAG, "TRIGGER FROM WEB OPTIN after handling permissions");

            try
            {
                // An open SettingsActivity caller is refreshed so it reflects the new Setting; any
                // failure while refreshing is only printed.
                if (callingActivity instanceof SettingsActivity)
                {
                    ((SettingsActivity) callingActivity).refreshSettings();
                }

            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }


        // A SettingsActivity caller is either finished or sent on through continueOptIn; any other
        // caller continues the opt-in itself when all permissions are held, and otherwise this
        // activity continues it with true.
        if (CalldoradoPermissionHandler.getLastActivity() != null)
        {
            if (CalldoradoPermissionHandler.getLastActivity() instanceof SettingsActivity)
            {

                SettingsActivity callingActivity = (SettingsActivity) CalldoradoPermissionHandler.getLastActivity();
                if (CalldoradoPermissionHandler.hasRequiredPermissions(this))
                {
                    // With required permissions, the settings screen moves on only when opt-in is
                    // allowed and READ_PHONE_STATE is held; if either check fails it is left open.
                    if (isOptInAllowed() && PermissionUtil.hasPermission(this, Manifest.permission.READ_PHONE_STATE))
                    {
                        if (!PermissionUtil.hasAllPermissions(this))
                        {
                            CalldoradoPermissionHandler.continueOptIn(callingActivity,
                                    true);
                        } else
                        {
                            callingActivity.finish();
                        }
                    }
                    return;
                } else
                {
                    // Without required permissions, the settings screen is simply closed.
                    callingActivity.finish();
                }

                return;


            }

            if (PermissionUtil.hasAllPermissions(this))
            {
                CalldoradoPermissionHandler.continueOptIn(CalldoradoPermissionHandler.getLastActivity(), false);
            } else
            {
                CalldoradoPermissionHandler.continueOptIn(this, true);

            }


        }

    }

    // Stores the given EEA state through CalldoradoUtils, then logs the country, mode and terms
    // flags as read back afterwards.
    public final void logEeaState(boolean eeaState)
    {
        ClientConfig clientConfig = CalldoradoApplication.getInstance(DynamicOptIn.this).getClientConfig();
        CalldoradoUtils.setEeaState(DynamicOptIn.this, eeaState);

        DebugLog.log(TAG, "isCountryInEEA " + CalldoradoUtils.isCountryInEea(DynamicOptIn.this));
        DebugLog.log(TAG, "isEEAModeEnabled " + CalldoradoUtils.isEeaModeEnabled(DynamicOptIn.this));
        DebugLog.log(TAG, "isEEATermsAccepted " + clientConfig.isEeaTermsAccepted());
    }

    /**
     * Checks the opt-in state of the client config; in EEA mode the EEA terms must be accepted too.
     * @return true if access should be granted else false
     */
    public final boolean isOptInAllowed() {
        ClientConfig clientConfig = CalldoradoApplication.getInstance(this).getClientConfig();
        boolean allowAccess;
        // E.g. opt-in enabled and not blocked but terms not accepted gives false inside the EEA
        // and true outside it.
        if (CalldoradoApplication.getInstance(DynamicOptIn.this).isInEea()) {

            allowAccess = clientConfig.isOptInEnabled() && !clientConfig.isOptInBlocked() && clientConfig.isEeaTermsAccepted();

        } else {
            allowAccess = clientConfig.isOptInEnabled() && !clientConfig.isOptInBlocked();
        }

        return allowAccess;
    }


    // Public with a single View parameter, the form Android requires for a handler named by a
    // layout's onClick attribute; without network it only shows a toast and keeps the current
    // views.
    public void onTryAgain(View v) {
        if(CalldoradoUtils.isNetworkAvailable(this)) {
            loadingLayout.setVisibility(View.VISIBLE);
            tryAgainLayout.setVisibility(View.GONE);
            webView.loadUrl(url);
        } else {
            Toast.makeText(this,"No network available",Toast.LENGTH_SHORT).show();
        }
    }
}

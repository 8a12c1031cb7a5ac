/*
 * Shows one checkbox per Setting flag plus buttons that open further screens, and rebuilds and
 * stores the whole Setting whenever any box changes. The TITLES, boxes, refreshSettings flags and
 * the Setting constructor arguments are parallel by index, so their order must stay aligned.
 * refreshSettings sets the boxes from ClientConfig behind the refreshing guard, so that only user
 * taps reach saveSettings. Switching any box on without the required permissions hands this
 * activity to the permission handler and starts a request.
 */
package com.calldorado.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.callerid.SettingsNotifier;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.R;
import com.calldorado.android.blocking.BlockActivity;
import com.calldorado.android.ui.debugDialogItems.DebugMain;
import com.calldorado.data.Setting;
import com.calldorado.permissions.CalldoradoPermissionHandler;
import com.calldorado.util.CalldoradoUtils;

/**
 * The caller-ID settings: one switch per Setting flag, stored in ClientConfig as the user taps.
 * Switching a screen on without the required permissions opens the opt-in, which comes back here
 * through refreshSettings().
 */
public class SettingsActivity extends Activity {

    private static final String TAG = SettingsActivity.class.getSimpleName();

    /**
     * Index i labels boxes[i] and must match position i of the flags in refreshSettings and of the
     * arguments in saveSettings.
     */
    private static final int[] TITLES = {R.string.cdo_setting_wic, R.string.cdo_setting_wic_in_contacts,
            R.string.cdo_setting_redial, R.string.cdo_setting_redial_in_contacts, R.string.cdo_setting_missed_call,
            R.string.cdo_setting_missed_call_in_contacts, R.string.cdo_setting_completed_call,
            R.string.cdo_setting_completed_call_in_contacts, R.string.cdo_setting_unknown_caller,
            R.string.cdo_setting_location, R.string.cdo_setting_tutorials};

    /** The screens this one opens: licences, call blocking and the SDK's debug screens. */
    private static final int[] SCREEN_TITLES = {R.string.cdo_settings_licenses, R.string.cdo_settings_call_blocking,
            R.string.cdo_settings_debug, R.string.cdo_settings_debug_dialog};
    /**
     * Parallel to SCREEN_TITLES: button i shows SCREEN_TITLES[i] and opens SCREENS[i].
     */
    private static final Class<?>[] SCREENS = {LicensesActivity.class, BlockActivity.class, DebugMain.class,
            DebugDialog.class};

    private final CheckBox[] boxes = new CheckBox[TITLES.length];
    /**
     * True only while refreshSettings writes the boxes, so those programmatic changes are not
     * saved back.
     */
    private boolean refreshing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int dp16 = CalldoradoUtils.dpToPx(16, this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp16, dp16, dp16, dp16);

        TextView title = new TextView(this);
        title.setText(R.string.cdo_settings_title);
        title.setTextSize(20);
        content.addView(title);

        // One listener serves every box; any toggle saves all eleven boxes at once.
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if (!refreshing) saveSettings(isChecked);
            }
        };
        for (int i = 0; i < TITLES.length; i++) {
            boxes[i] = new CheckBox(this);
            boxes[i].setText(TITLES[i]);
            boxes[i].setOnCheckedChangeListener(listener);
            content.addView(boxes[i]);
        }
        for (int i = 0; i < SCREENS.length; i++) {
            final Class<?> screen = SCREENS[i];
            Button button = new Button(this);
            button.setText(SCREEN_TITLES[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // DebugDialog is a dialog, so it is shown over this activity; every other
                    // entry is started as an activity.
                    if (screen == DebugDialog.class) new DebugDialog(SettingsActivity.this).show();
                    else startActivity(new Intent(SettingsActivity.this, screen));
                }
            });
            content.addView(button);
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(content);
        setContentView(scrollView);
        // Must run after the boxes are created, since refreshSettings writes into each of them.
        refreshSettings();
    }

    /** Shows the stored settings. */
    public void refreshSettings() {
        Setting s = CalldoradoApplication.getInstance(this).getClientConfig().getSetting();
        boolean[] flags = {s.isWic(), s.isWicInContacts(), s.isRedial(), s.isRedialInContacts(), s.isMissedCall(),
                s.isMissedCallInContacts(), s.isCompletedCall(), s.isCompletedCallInContacts(), s.isUnknownCaller(),
                s.isLocationEnabled(), s.isTutorialsEnabled()};
        refreshing = true;
        // With refreshing set, each setChecked still fires the listener, but nothing is saved.
        for (int i = 0; i < boxes.length; i++) boxes[i].setChecked(flags[i]);
        refreshing = false;
    }

    /**
     * Builds a new Setting from the current state of all boxes, counts the change, and broadcasts
     * it under TAG. For example, ticking the redial box calls this with true: the Setting is
     * stored with index 2 on, the count goes up by one, and if permissions are missing a request
     * starts. Unticking a box never requests permissions.
     */
    private void saveSettings(boolean switchedOn) {
        ClientConfig config = CalldoradoApplication.getInstance(this).getClientConfig();
        config.setSetting(new Setting(boxes[0].isChecked(), boxes[1].isChecked(), boxes[2].isChecked(),
                boxes[3].isChecked(), boxes[4].isChecked(), boxes[5].isChecked(), boxes[6].isChecked(),
                boxes[7].isChecked(), boxes[8].isChecked(), boxes[9].isChecked(), boxes[10].isChecked()));
        config.setSettingsChangeCount(config.getSettingsChangeCount() + 1);
        SettingsNotifier.notifySettingsChanged(this, TAG);
        if (switchedOn && !CalldoradoPermissionHandler.hasRequiredPermissions(this)) {
            // The permission handler is given this activity before the request starts.
            CalldoradoPermissionHandler.setLastActivity(this);
            CalldoradoPermissionHandler.requestPermissions(TAG);
        }
    }
}

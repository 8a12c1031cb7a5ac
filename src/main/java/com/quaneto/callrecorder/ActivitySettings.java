/*
 * Shows the app's settings screen from a preference XML resource and supplies an AppCompat action
 * bar through an AppCompatDelegate, since PreferenceActivity does not extend AppCompatActivity.
 * onCreate starts the delegate before super.onCreate and loads the preferences. initPreferences
 * then attaches change listeners that update list summaries and enable or disable dependent
 * preferences. Lifecycle, content view, title, configuration and menu calls are forwarded to the
 * same delegate, which getDelegate creates on first use.
 */
package com.quaneto.callrecorder;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class ActivitySettings extends PreferenceActivity{
    protected ActivitySettings settingsActivity;

    /**
     * Held as fields because the switch listeners change each other. alwaysAskPref is assigned
     * only after the notification listener is registered, which works because that listener reads
     * the field only when a later change fires.
     */
    SwitchPreference enableNotificationPref,alwaysAskPref;
    Preference priorityContactsPref;
    private AppCompatDelegate appCompatDelegate;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The delegate's view factory and onCreate run before super.onCreate so AppCompat can
        // supply its widgets; the action bar used on the next line comes from the delegate.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        super.onCreate(savedInstanceState);
        settingsActivity=this;
        // Must come before initPreferences: findPreference only finds keys in the hierarchy loaded
        // here.
        addPreferencesFromResource(R.xml.preferences_settings);

        initPreferences();

    }
    private void initPreferences(){
        final ListPreference customPref = (ListPreference) findPreference(
                getString(R.string.preference_key_file_format));
        customPref.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Setting the value first makes getEntry return the label of the new
                        // choice, which becomes the summary; returning true lets the change be
                        // stored.
                        customPref.setValue(newValue.toString());
                        preference.setSummary(customPref.getEntry());
                        return true;
                    }
                });

        final ListPreference audioSourcePref = (ListPreference) findPreference(
                getString(R.string.preference_key_audio_source));
        audioSourcePref.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        audioSourcePref.setValue(newValue.toString());
                        preference.setSummary(audioSourcePref.getEntry());
                        return true;
                    }
                });

        enableNotificationPref = (SwitchPreference) findPreference(
                getString(R.string.preference_key_enable_notification));
        enableNotificationPref.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        // The listener runs before the switch takes its new state, so isChecked
                        // still gives the old one. Switching notifications off disables and
                        // unchecks always-ask, and switching them on enables it.
                        if(enableNotificationPref.isChecked()){
                            alwaysAskPref.setEnabled(false);
                            alwaysAskPref.setChecked(false);

                        }else{
                            alwaysAskPref.setEnabled(true);

                        }
                        return true;
                    }
                });

        alwaysAskPref = (SwitchPreference) findPreference(
                getString(R.string.preference_key_always_ask));
        alwaysAskPref.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        return true;
                    }
                });

        // The initial state follows the same rule: always-ask is usable only while notifications
        // are on.
        if(enableNotificationPref.isChecked()){
            alwaysAskPref.setEnabled(true);

        }else{
            alwaysAskPref.setEnabled(false);

        }




        final ListPreference modeRecorderPref = (ListPreference) findPreference(
                getString(R.string.preference_key_mode_recorder));
        modeRecorderPref.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        modeRecorderPref.setValue(newValue.toString());
                        preference.setSummary(modeRecorderPref.getEntry());

                        // Only the value "2" enables the priority contacts entry; any other mode
                        // disables it.
                        if(newValue.toString().equals("2")){
                            priorityContactsPref.setEnabled(true);
                        }else{
                            priorityContactsPref.setEnabled(false);
                        }

                        return true;
                    }
                });

        priorityContactsPref = findPreference(
                getString(R.string.preference_key_priority_contacts));

        // On opening, the stored mode sets the same enabled state the listener would.
        if(modeRecorderPref.getValue().equals("2")){
                priorityContactsPref.setEnabled(true);
            }else{
                priorityContactsPref.setEnabled(false);
            }


        final ListPreference inboxSizePref = (ListPreference) findPreference(
                getString(R.string.preference_key_inbox_size));
        inboxSizePref.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        inboxSizePref.setValue(newValue.toString());
                        preference.setSummary(inboxSizePref.getEntry());
                        return true;
                    }
                });

        SwitchPreference shakeAndRecordPref = (SwitchPreference) findPreference(
                getString(R.string.preference_key_shake_and_recorder));
        // Accepts every change with no side effect; returning true lets the switch store its new
        // value.
        shakeAndRecordPref.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        return true;
                    }
                });
        SwitchPreference ampPmPref = (SwitchPreference) findPreference(
                getString(R.string.preference_key_use_24_hour_format));
        // Same here: the change is accepted and stored as given.
        ampPmPref.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        return true;
                    }
                });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The delegate's post-create step runs after the activity's own, completing its setup once
        // the activity is created.
        getDelegate().onPostCreate(savedInstanceState);
    }

    /**
     * PreferenceActivity has no support action bar of its own, so the delegate's is returned.
     */
    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    /**
     * Content is placed through the delegate so it sits inside AppCompat's decor, beneath the
     * action bar.
     */
    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Keeps the delegate's action bar title in step with the activity title.
        getDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    /**
     * Created on first use and then reused, so every forwarded call reaches the same delegate; no
     * callback is passed.
     */
    private AppCompatDelegate getDelegate() {
        if (appCompatDelegate == null) {
            appCompatDelegate = AppCompatDelegate.create(this, null);
        }
        return appCompatDelegate;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The Up arrow closes the screen; every item is reported as handled.
            case android.R.id.home:
                finish();
                break;

        }

        Log.d("ActivitySettings", "item.getItemId() = "+item.getItemId()+" , android.R.id.home="+android.R.id.home);
        return true;
    }
}

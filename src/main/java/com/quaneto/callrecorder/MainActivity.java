/*
 * Main recordings screen: a drawer, a toolbar with search and a record on/off switch, and a
 * two-tab pager of inbox and saved recordings. onCreate builds the views and reads the stored
 * silent mode, which later sets the switch when the menu is inflated; flipping the switch writes
 * the new mode to shared preferences and sends a command to RecordService. Search text goes to
 * whichever tab's fragment is selected, tracked by inboxTabSelected. Each resume reloads an
 * interstitial ad, refreshes the pager and, when started with go_to_last_record_details, opens the
 * player for the first inbox file once.
 */
package com.quaneto.callrecorder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.ais.application.AdApplication;
import com.calldorado.Calldorado;
import com.calldorado.android.ui.SettingsActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quaneto.callrecorder.adapter.RecordingsPagerAdapter;
import com.quaneto.callrecorder.inbox.InboxFragment;
import com.quaneto.callrecorder.service.RecordService;

import java.util.Calendar;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, SearchView.OnQueryTextListener {
    /**
     * Maps the external storage state to a code: 0 when mounted read-write, 1 when mounted
     * read-only, 2 for any other state, such as removed or unmounted.
     */
    public static int getStorageStatus() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return 0;
        } else {
            return Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ? 1 : 2;
        }
    }

    /**
     * Static, set by setupViews and read in onResume, so they hold the views of the most recently
     * created instance.
     */
    public static ViewPager viewPager;
    public static RecordingsPagerAdapter pagerAdapter;
    private static int recordingLock = 0;

    /**
     * Nonzero while call recording is locked; MyPhoneReceiver ignores every call broadcast then.
     */
    public static int getRecordingLock() {
        return recordingLock;
    }
    private boolean isFirstLaunch = false;
    /**
     * True while tab 0 is selected; onQueryTextChange uses it to choose between the inbox and
     * saved fragments.
     */
    private boolean inboxTabSelected = true;
    /**
     * Set once the player has been opened for go_to_last_record_details, so later resumes with the
     * same intent don't open it again.
     */
    private boolean playerOpened = false;
    private boolean settingsPending = false;
    private SearchView searchView;
    /**
     * Read from preferences in onCreate; the record switch starts checked when it is false.
     */
    private boolean silentMode;
    protected MainActivity mainActivity;
    AdApplication adApplication;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Runs the setup only while the show_cdo flag (default true) is set; the callback stores
     * whether the user accepted, so a refusal skips this whole block on every later launch.
     */
    private void initCalldorado(final Bundle savedInstanceState) {
        final SharedPreferences cdoPrefs = getSharedPreferences("show_cdo", Context.MODE_PRIVATE);
        boolean showCdo = cdoPrefs.getBoolean("show_cdo", true);
        if (showCdo) {
            Calldorado.a(this, Color.parseColor("#FFFFFF"), Color.parseColor("#a5cafb"), Color.parseColor("#317ee4"));
            Calldorado.a(this, null, savedInstanceState, new Calldorado.CalldoradoFullCallback() {
                @Override
                public void a(boolean isAccepted, String[] permissions, int[] grantResults) {
                    if (isAccepted) {
                        ((a.a.a.a.c_2) null).a(MainActivity.this, new com.d.a.a_2());
                    }
                    cdoPrefs.edit().putBoolean("show_cdo", isAccepted).apply();
                }
            });
        }

    }

    /**
     * Builds a re-engagement entry for this package, passing the current time in milliseconds and
     * Long.MAX_VALUE - 1 as its two long arguments.
     */
    private void setupReEngagement() {
        Calldorado.a(this,
                new Calldorado.ReEngagementField(
                        "CdoRecordingEngagement",
                        "http://play.google.com/store/apps/details?id=" + getPackageName(),
                        "Check your recordings",
                        Calldorado.ReEngagementIcon.Arrow_Material,
                        Calendar.getInstance().getTime().getTime(),
                        Long.MAX_VALUE - 1

                )
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launcher tap that lands on top of an existing task creates a second instance; it
        // finishes at once so the task already running stays in front.
        if (!isTaskRoot()
                && getIntent() != null
                && getIntent().getBooleanExtra("onAppIconClick", false)) {

            Log.d("MainActivity", "finishing activity onCreate()");
            finish();
        } else {
            Log.d("MainActivity", "onCreate()");
            // mainActivity is used later by the record switch listener, navigation intents and
            // applyRecordingState.
            mainActivity = this;
            setupReEngagement();
            // setContentView must come before setupViews, which looks up views by id.
            setContentView(R.layout.activity_main);
            setupViews();
            // silentMode has to be read here, before the options menu is built, because
            // onCreateOptionsMenu sets the switch from it.
            SharedPreferences preferences = getSharedPreferences("ListenEnabled", Context.MODE_PRIVATE);
            silentMode = preferences.getBoolean("silentMode", false);
            Log.e("silentMode", "silentMode:" + silentMode);
            getSharedPreferences("feature_config", Context.MODE_PRIVATE).edit().putInt("type", 3).commit();
            SharedPreferences callRecordPref = getSharedPreferences("cdoCallRecordFeature", Context.MODE_PRIVATE);
            // Mirrors silentMode into the cdoCallRecordFeature store so it agrees with
            // ListenEnabled at each start.
            callRecordPref.edit().putBoolean("isCallLoadingDisabledInHostingApp", silentMode).commit();
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            initCalldorado(savedInstanceState);
            Log.d("MainActivity", "onCreateEnded()");
        }
    }

    @Override
    protected void onResume() {
        Log.d("MainActivity", "onResume()");
        // A new interstitial is created and loaded on every resume, replacing the one the
        // singleton held.
        InterstitialAdSingleton.getInstance().loadInterstitial(this);
        super.onResume();

        // Any exception from the refresh is swallowed, so a null pagerAdapter doesn't stop the
        // rest of onResume.
        try {
            pagerAdapter.notifyDataSetChanged();
        } catch (Exception e) {

        }

        Log.d("MainActivity", "fromCdo = " + getIntent().getBooleanExtra("go_to_last_record_details", false));

        // Example: a launch with go_to_last_record_details true and playerOpened false selects tab
        // 0, asks the inbox fragment for its first file name and, if one is found, opens
        // ActivityPlayer on it with from_saved false; playerOpened then blocks a repeat on the
        // next resume.
        if (getIntent() != null
                && getIntent().getBooleanExtra("go_to_last_record_details", false)
                && !playerOpened) {
            try {
                Log.d("MainActivity", "updating list if app is running in the background");
                if (viewPager != null) {
                    viewPager.setCurrentItem(0);
                    // Casts the page at position 0 to InboxFragment; a failed cast or lookup lands
                    // in the catch below and is only logged.
                    String filename = (
                            (InboxFragment) pagerAdapter.getItem(viewPager.getCurrentItem()))
                            .getFirstFileName(this);
                    Log.d("MainActivity", "filename : " + filename);
                    if (filename != null) {
                        {
                            Intent intent = new Intent(this, ActivityPlayer.class);
                            intent.putExtra("AUDIOFILEPATH", filename);
                            intent.putExtra("from_saved", false);
                            startActivity(intent);
                            playerOpened = true;
                        }
                    }

                }
            } catch (Exception e) {
                Log.d("MainActivity", "Exception caught while updating view");
            }

        }
        if (searchView != null) {
            Log.d("MainActivity", "re-init of search view on onResume()");
        }

        // The flag is cleared before launching so the settings screen opens once per request.
        if (settingsPending) {
            settingsPending = false;

            Intent intent = new Intent(this, SettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            startActivity(intent);
        } else {
            Log.d("MainActivity", "onResumeEnded()");
        }
    }

    private void setupViews() {
        // The application object has to be an AdApplication, or this cast throws.
        adApplication = (AdApplication) this.getApplication();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout mDrawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this,
                mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.tab_inbox)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.tab_saved)));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        viewPager = findViewById(R.id.pager);

        // The tab count, two here, sets how many pages the adapter serves.
        pagerAdapter = new RecordingsPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(pagerAdapter);
        // Swipes update the selected tab through this listener; taps go the other way through
        // onTabSelected below.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                if (tab.getPosition() == 0) {
                    inboxTabSelected = true;
                } else if (tab.getPosition() == 1) {
                    inboxTabSelected = false;
                }
                // With text present, the first setIconified(true) clears the query and the second
                // collapses the view, so a filter typed on one tab is dropped when switching.
                if (searchView != null && !searchView.getQuery().toString().isEmpty()) {
                    searchView.setIconified(true);
                    searchView.setIconified(true);
                }

                Log.e("MAIN SCREEN", "CHANGE TAB :" + tab.getPosition());

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // Back first closes an open drawer; only with the drawer closed does it leave the screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d("MainActivity", "onCreateOptionsMenu()");
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_searchbar);
        // Kept in a field so onTabSelected and onResume can reach it; it stays null until the menu
        // is inflated.
        searchView = (SearchView) searchItem.getActionView();
        setupSearchView();

        MenuItem item = menu.findItem(R.id.action_record_switch);
        View view = item.getActionView();
        SwitchCompat recordSwitch = (SwitchCompat) view.findViewById(R.id.switchForActionBar);
        // Checked means recording on, so the switch shows the inverse of silentMode.
        recordSwitch.setChecked(!silentMode);
        recordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This local shadows the field, which keeps the value read in onCreate.
                boolean silentMode = !isChecked;
                Log.e("silentMode", "silentMode from switch" + silentMode);
                SharedPreferences callRecordPref = mainActivity.getSharedPreferences("cdoCallRecordFeature", Context.MODE_PRIVATE);
                if (isChecked) {
                    // The stored flag equals the new silent mode, false when switched on and true
                    // when switched off, the same value onCreate writes from silentMode.
                    callRecordPref.edit().putBoolean("isCallLoadingDisabledInHostingApp", false).commit();
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.record_calls_on), Toast.LENGTH_SHORT);
                    // The toast sits 70 dp above the bottom edge, converted to pixels by dpToPx.
                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, dpToPx(70));
                    toast.show();
                } else {
                    callRecordPref.edit().putBoolean("isCallLoadingDisabledInHostingApp", true).commit();
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.record_calls_off), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, dpToPx(70));
                    toast.show();
                }

                // Persisting the mode and commanding the service happen on every toggle, after the
                // toast is shown.
                applyRecordingState(silentMode);

            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Scales by the system display density and truncates: 70 dp gives 140 px at density 2.0, 105
     * px at 1.5, and 183 px at 2.625 (183.75 cut down).
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            // Opening search makes the record switch visible in the toolbar menu; every item
            // returns true, so all clicks count as handled here.
            case R.id.action_searchbar:
                MenuItem menuItemSwitch = ((Toolbar) findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_record_switch);
                menuItemSwitch.setVisible(true);

                break;

            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each branch starts a screen or action; the drawer is closed afterwards for any item,
        // matched or not.
        if (id == R.id.nav_settings) {
            startActivity(new Intent(this, ActivitySettings.class));
        } else if (id == R.id.nav_cloud_backup) {
            startActivity(new Intent(this, CloudActivity.class));
        } else if (id == R.id.nav_callerid) {
            // Started with the same NEW_TASK, CLEAR_TOP and EXCLUDE_FROM_RECENTS flags that
            // onResume uses for this settings screen.
            Intent intent = new Intent(mainActivity, SettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            Log.d("Ads", "Null activity is starting");
            startActivity(intent);

        } else if (id == R.id.nav_show_aftercall) {
            try {
                // Exceptions from this call are ignored so the drawer still closes below.
                Calldorado.b(MainActivity.this);
            } catch (Exception es) {
            }


        } else if (id == R.id.nav_terms) {
            Intent browserIntent = new Intent();
            browserIntent.setAction(Intent.ACTION_VIEW);
            browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            browserIntent.setData(Uri.parse("http://apps.example/general-terms-conditions/"));
            startActivity(browserIntent);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Stores the mode under both silentMode and cdoCallRecordFeature in ListenEnabled, committing
     * before the service starts, then sends RecordService commandType 7 for silent or 6 for
     * recording; for example, switching on gives silentMode false and commandType 6.
     */
    private void applyRecordingState(boolean silentMode) {
        prefs = getSharedPreferences("ListenEnabled", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("silentMode", silentMode);
        edit.putBoolean("cdoCallRecordFeature", silentMode);
        edit.commit();
        Intent intent = new Intent(mainActivity, RecordService.class);
        intent.putExtra("commandType", silentMode ? 7 : 6);
        intent.putExtra("silentMode", silentMode);
        mainActivity.startService(intent);
    }

    private void setupSearchView() {
        Log.d("MainActivity", "setupSearchView()");
        // This activity receives the query callbacks; the submit button is shown, though
        // submitting adds nothing beyond live filtering.
        searchView.setOnQueryTextListener(this);
        searchView.setSubmitButtonEnabled(true);
        searchView.setQueryHint(getString(R.string.contact_name_phone_number));
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Empty text restores the full list of the selected tab's fragment and any other text
        // filters it; both use the fragments held statically by RecordingsPagerAdapter.
        if (TextUtils.isEmpty(newText)) {
            if (inboxTabSelected) {
                RecordingsPagerAdapter.inboxFragment.resetFilter();
            } else {
                RecordingsPagerAdapter.savedFragment.resetFilter();
            }
        } else {
            if (inboxTabSelected) {
                RecordingsPagerAdapter.inboxFragment.filterArray(newText);
            } else {
                RecordingsPagerAdapter.savedFragment.filterArray(newText);
            }
        }
        return false;
    }
}

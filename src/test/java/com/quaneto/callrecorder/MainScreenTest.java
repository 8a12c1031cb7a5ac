/*
 * Runs the recorder's screens together with the bundled library's activities: from the landing
 * screen to MainActivity, tab labels and drawer targets, the exit dialog, the auto-record switch,
 * the search filter, the first-launch opt-in chain, and the after-call screen's re-engagement
 * list. Each test starts from TestRecordings.device(). Assertions read activities and services
 * started through Robolectric shadows, along with shared preferences written by the app and by the
 * library. The re-engagement store lives for the whole process, so that test empties it before
 * counting.
 */
package com.quaneto.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.calldorado.android.db.dao.ReEngagementDao;
import com.calldorado.android.ui.CallerIdActivity;
import com.calldorado.android.ui.FollowUpList.FollowUpListAdapterTest;

import com.calldorado.permissions.CardScreenGroup;
import com.calldorado.permissions.DynamicOptIn;
import com.calldorado.permissions.EEALoadingActivity;
import com.calldorado.util.PermissionUtil;
import com.quaneto.callrecorder.inbox.InboxFragment;
import com.quaneto.callrecorder.service.RecordService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void landingOpensTabsWhoseDrawerReachesItsScreens() {
        TestRecordings.device();
        MainActivity2 home = Robolectric.buildActivity(MainActivity2.class).setup().get();
        // The record button on the landing screen must start MainActivity.
        home.findViewById(R.id.ll_lets_record).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = TestRecordings.openMain();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        assertEquals("Inbox", tabs.getTabAt(0).getText());
        assertEquals("Saved", tabs.getTabAt(1).getText());
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        int[] items = {R.id.nav_settings, R.id.nav_cloud_backup, R.id.nav_callerid};
        // The two arrays are paired: items[i] must open targets[i].
        Class<?>[] targets = {ActivitySettings.class, CloudActivity.class, com.calldorado.android.ui.SettingsActivity.class};
        // Drops activities started during launch, so each read below sees only the intent from one
        // drawer tap.
        shadowOf(main).clearNextStartedActivities();
        for (int i = 0; i < items.length; i++) {
            // performIdentifierAction runs the item's selection handler just as a tap would.
            drawer.performIdentifierAction(items[i], 0);
            assertEquals(targets[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        home.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestRecordings.idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void switchTurnsAutoRecordOffAndSearchNarrowsTheInbox() throws Exception {
        Context app = TestRecordings.device();
        TestRecordings.put(app, "20240131093000", "5551234", "0");
        TestRecordings.put(app, "20240131101500", "7778899", "1");
        MainActivity main = TestRecordings.openMain();
        shadowOf(main).clearStartedServices(); // the SDK's first config request
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();

        // The switch sits inside the menu item's action view and starts out checked.
        SwitchCompat recordSwitch = menu.findItem(R.id.action_record_switch).getActionView().findViewById(R.id.switchForActionBar);
        assertTrue(recordSwitch.isChecked());
        // One tap turns on silentMode in ListenEnabled, disables call loading in the library's
        // preferences, and shows the "off" toast.
        recordSwitch.performClick();
        assertTrue(app.getSharedPreferences("ListenEnabled", 0).getBoolean("silentMode", false));
        assertTrue(app.getSharedPreferences("cdoCallRecordFeature", 0).getBoolean("isCallLoadingDisabledInHostingApp", false));
        assertEquals(app.getString(R.string.record_calls_off), ShadowToast.getTextOfLatestToast());
        Intent command = shadowOf(main).getNextStartedService();
        assertEquals(RecordService.class.getName(), command.getComponent().getClassName());
        // The default of 0 makes a missing commandType extra fail the check.
        assertEquals(7, command.getIntExtra("commandType", 0));

        assertEquals(2, InboxFragment.recyclerView.getAdapter().getItemCount());
        SearchView search = (SearchView) menu.findItem(R.id.action_searchbar).getActionView();
        // "778" occurs in 7778899 but not in 5551234, so one row stays; an empty query brings both
        // back.
        search.setQuery("778", false);
        assertEquals(1, InboxFragment.recyclerView.getAdapter().getItemCount());
        search.setQuery("", false);
        assertEquals(2, InboxFragment.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void firstLaunchRunsTheOptInAndStoresTheAnswer() {
        Context app = TestRecordings.device();
        // Grants every permission listed in PermissionUtil.PERMISSIONS before the launch.
        shadowOf((Application) app).grantPermissions(PermissionUtil.PERMISSIONS);
        MainActivity main = TestRecordings.openMain();
        Intent loading = shadowOf(main).getNextStartedActivity();
        assertEquals(EEALoadingActivity.class.getName(), loading.getComponent().getClassName());
        EEALoadingActivity loadingScreen = Robolectric.buildActivity(EEALoadingActivity.class, loading).setup().get();
        // Each screen in the chain is built from the intent its predecessor started, so any extras
        // pass along: MainActivity, then EEALoadingActivity, then DynamicOptIn.
        DynamicOptIn optIn = Robolectric.buildActivity(DynamicOptIn.class, shadowOf(loadingScreen).getNextStartedActivity()).setup().get();
        WebView page = optIn.findViewById(R.id.activity_dynamic_optin_wv);
        ((CardScreenGroup) shadowOf(page).getJavascriptInterface("Android")).accept();
        TestRecordings.idle();

        SharedPreferences showCdo = app.getSharedPreferences("show_cdo", 0);
        // The contains check proves the answer was written rather than read back as the default.
        assertTrue(showCdo.contains("show_cdo") && showCdo.getBoolean("show_cdo", false));
        // The flow must log at least one entry under the CrashReporter tag.
        assertFalse(ShadowLog.getLogsForTag("CrashReporter").isEmpty());
    }

    @Test
    public void twoLaunchesListTheAppsReEngagementRowOnceOnTheAfterCallScreen() {
        Context app = TestRecordings.device();
        ReEngagementDao.getInstance(app).deleteAll(); // the store is the process's
        TestRecordings.openMain();
        TestRecordings.openMain();
        CallerIdActivity screen = Robolectric.buildActivity(CallerIdActivity.class).setup().get();
        ListView rows = FollowUpListAdapterTest.find((ViewGroup) screen.getWindow().getDecorView());
        // Two launches still produce a single row, so repeated registration is not duplicated.
        // find locates the ListView in the decor view.
        assertEquals(1, rows.getAdapter().getCount());
    }
}

/*
 * Lets the user edit the ad zone waterfall: a ViewPager shows one WaterfallZoneFragment per
 * ZoneConfig, and menu actions add or remove zones. onCreate builds the pager from the AdConfig's
 * profile list, and the pager adapter holds that list. The add and remove dialogs change the list
 * and set it on the adapter again, so every page is rebuilt. onPause serializes the adapter's
 * current list into shared preferences, so edits are stored each time the screen leaves the
 * foreground.
 */
package com.calldorado.android.ui.debugDialogItems.waterfall;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.DebugLog;
import com.calldorado.android.R;
import com.calldorado.android.ad.AdConfig;
import com.calldorado.android.ad.AdProfileType;
import com.calldorado.android.ui.debugDialogItems.waterfall.fragment_zones.WaterfallZoneFragment;
import com.calldorado.data.ZoneConfig;
import com.calldorado.data.ZoneListSerializer;

import java.util.ArrayList;
import java.util.List;

public class WaterfallActivity extends AppCompatActivity {

    /**
     * Owns the zone list while the screen is open; the page count, titles and fragments all read
     * from it by position.
     */
    public static final class ZonePagerAdapter extends FragmentStatePagerAdapter {

        private ZoneListSerializer zones;
        private Context context;

        public ZonePagerAdapter(Context context, FragmentManager fm, ZoneListSerializer zones) {
            super(fm);

            // Guarantees at least one page at construction: a null list is replaced by a new one,
            // and an empty one gets a single default zone added to it.
            if (zones == null || zones.isEmpty()) {

                if (zones == null) {
                    zones = new ZoneListSerializer();
                }

                zones.add(new ZoneConfig(AdProfileType.nameOf(2)));
            }
            DebugLog.log(TAG, "Loading this adZoneList = " + zones.toString());
            this.zones = zones;
            this.context = context;
        }

        @Override
        public final Fragment getItem(int position) {
            WaterfallZoneFragment f = WaterfallZoneFragment.newInstance();
            f.setZone(zones.get(position));
            return f;
        }

        /** A page restored after recreation was not built by getItem, so it gets its zone here. */
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            WaterfallZoneFragment f = (WaterfallZoneFragment) super.instantiateItem(container, position);
            f.setZone(zones.get(position));
            return f;
        }

        @Override
        public final int getCount() {
            // This can drop to zero once the remove dialog takes out the last zone, because the
            // default zone is only added in the constructor.
            return zones.size();
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            return zones.get(position).getName();
        }

        /** Every page is built again after a change, so a removed zone's page doesn't stay. */
        @Override
        public final int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        public final ZoneListSerializer getZones() {
            return zones;
        }

        /**
         * Callers pass back the same list they edited; notifyDataSetChanged, together with
         * POSITION_NONE, rebuilds every page and title from it.
         */
        public final void setZones(ZoneListSerializer zones) {
            this.zones = zones;
            notifyDataSetChanged();
        }
    }

    private ViewPager pager;
    private ZonePagerAdapter adapter;

    private static final String TAG = WaterfallActivity.class.getSimpleName();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waterfall);
        android.support.v7.widget.Toolbar toolbar =
                (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The adapter receives the AdConfig's profile list, so zone edits start from the current
        // configuration.
        AdConfig adConfig = CalldoradoApplication.getInstance(this).getAdConfig();

        pager = (ViewPager) findViewById(R.id.activity_waterfall_vp);

        adapter = new ZonePagerAdapter(
                this,
                getSupportFragmentManager(),
                adConfig.getAdProfiles());

        pager.setAdapter(adapter);

    }

    @Override
    protected void onPause() {

        // Runs on every pause, so edits are stored even if the process is later killed; commit
        // writes synchronously before returning.
        ZoneListSerializer adZoneList = adapter.getZones();
        DebugLog.log(TAG, "Saving this adZoneList = " + adZoneList.toString());

        final SharedPreferences preferences = getSharedPreferences("calldorado.banners", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        // Stored as text under the adZones key of the calldorado.banners preferences file.
        edit.putString("adZones", String.valueOf(ZoneListSerializer.serialize(this, adZoneList)));
        edit.commit();

        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.waterfall_menu, menu);
	    return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both zone actions consume the event; any other item goes to the superclass.
        boolean ret;

        int id = item.getItemId();

        if (id == R.id.action_add_zone) {

            // Fixed set of zone names that can be added; names already in use are taken out below,
            // so only unused names are offered.
            final List<String> names = new ArrayList<String>();
            names.add(AdProfileType.nameOf(2));
            names.add(AdProfileType.nameOf(3));

	        names.add("aftercall_enter_interstitial");
	        names.add("aftercall_exit_interstitial");
            names.add("settings_enter_interstitial");
            names.add("settings_exit_interstitial");


            List<String> existing = new ArrayList<String>();

            ZoneListSerializer zoneList = adapter.getZones();
            for (ZoneConfig config : zoneList) {
                existing.add(config.getName());
            }
            // removeAll drops every name already in use; for example, with zones for the first two
            // candidates present, only the four interstitial names remain.
            names.removeAll(existing);

            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            LayoutInflater inflater = getLayoutInflater();
            // Inflated with no parent because the AlertDialog supplies the container through
            // setView.
            View dialoglayout = inflater.inflate(R.layout.list, null);
            dialog.setView(dialoglayout);

            dialog.setTitle("Add zone");

            ListView lv = (ListView) dialoglayout.findViewById(R.id.listView1);
            lv.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, names));
            // names is final and captured, so the clicked position maps to the same list the
            // dialog shows.
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ZoneListSerializer zoneList = adapter.getZones();
                    zoneList.add(new ZoneConfig(names.get(position)));
                    adapter.setZones(zoneList);
                    // This index is one past the last page; ViewPager clamps it to the last page,
                    // which is the zone just added.
                    pager.setCurrentItem(adapter.zones.size());
                    dialog.dismiss();
                }
            });
            dialog.show();

            ret = true;
        } else if (id == R.id.action_remove_zone) {
            // Offers every current zone name; duplicate names appear as separate rows but remove
            // the same zones.
            final List<String> names = new ArrayList<String>();
            ZoneListSerializer zoneList;
            zoneList = adapter.getZones();
            for (ZoneConfig config : zoneList) {
                names.add(config.getName());
            }
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            LayoutInflater inflater = getLayoutInflater();
            View dialoglayout = inflater.inflate(R.layout.list, null);
            dialog.setView(dialoglayout);

            dialog.setTitle("Remove zone");

            ListView lv = (ListView) dialoglayout.findViewById(R.id.listView1);
            lv.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, names));
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ZoneListSerializer zoneList = adapter.getZones();
                    String s = names.get(position);
                    // Matching zones are gathered first and removed afterwards, so the list isn't
                    // changed while it is being iterated; every zone with the chosen name is
                    // removed.
                    ZoneListSerializer copy = new ZoneListSerializer();
                    if (s != null && !TextUtils.isEmpty(s)) {
                        for (ZoneConfig zone : zoneList) {
                            if (s.equals(zone.getName())) {
                                copy.add(zone);
                            }
                        }
                    }
                    zoneList.removeAll(copy);

                    // Setting the same list again still calls notifyDataSetChanged, which the
                    // pager needs in order to drop the removed page.
                    adapter.setZones(zoneList);

                    dialog.dismiss();
                }
            });
            dialog.show();

            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }
}

/*
 * Shows one zone's ad profiles in a RecyclerView whose rows can be dragged to reorder, with a
 * floating button that opens a picker dialog for adding providers. setZone stores the zone and the
 * list from its getAdProfiles, and that same list reference goes to the adapter both when
 * initViews builds it and on later setZone calls. Each pick from the dialog appends a new
 * AdProfile to that list and hands the list to the adapter again. The click handlers read zone, so
 * setZone must have been called before the button is used.
 */
package com.calldorado.android.ui.debugDialogItems.waterfall.fragment_zones;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calldorado.android.R;
import com.calldorado.android.ui.debugDialogItems.waterfall.DragStartListener;
import com.calldorado.android.ui.debugDialogItems.waterfall.ItemTouchCallback;
import com.calldorado.android.ui.debugDialogItems.waterfall.RecyclerListAdapter;
import com.calldorado.data.AdProfile;
import com.calldorado.data.AdProfileList;
import com.calldorado.data.ZoneConfig;

public class WaterfallZoneFragment extends BaseLayoutFragment {
    private static final String TAG = WaterfallZoneFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private ItemTouchHelper itemTouchHelper;
    private RecyclerListAdapter adapter;
    /**
     * Stays null until setZone runs, so an adapter built before then starts without a list until
     * setZone supplies one.
     */
    private AdProfileList providerList;
    private ZoneConfig zone;

    @Override
    protected final int getLayoutId() {
        return R.layout.fragment_zone;
    }

    @Override
    protected final View initViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.content_waterfall_rc_view);
        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        // same orange tint for the enabled and pressed states
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled}, // enabled
                new int[]{android.R.attr.state_pressed}  // pressed
        };
        int[] colors = new int[]{
                ContextCompat.getColor(getContext(), R.color.cdo_orange),
                ContextCompat.getColor(getContext(), R.color.cdo_orange)
        };
        // ColorStateList pairs states[i] with colors[i] and uses the first state set the view
        // matches.
        ColorStateList myList = new ColorStateList(states, colors);

        fab.setBackgroundTintList(myList);


        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                String[] items;
                // The zone name, lowercased, picks the picker's source array: a name containing
                // "Interstitial" in any case uses interstitial_items, and any other name uses
                // default_items.
                if(zone.getName().toLowerCase().contains("interstitial")) {
                    items = getResources().getStringArray(R.array.interstitial_items);
                } else {
                    items = getResources().getStringArray(R.array.default_items);
                }

                AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();

                LayoutInflater inflater = getLayoutInflater();
                // No parent is given because the dialog becomes the view's parent through setView.
                View convertView = inflater.inflate(R.layout.list, null);
                alertDialog.setView(convertView);
                alertDialog.setTitle("Add provider");
                ListView lv = (ListView) convertView.findViewById(R.id.listView1);
                ArrayAdapter<String> adapter2 = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, items);
                lv.setAdapter(adapter2);
                // The listener indexes this same array, so the clicked row position i maps
                // directly to the label shown at that row.
                final String[] finalItems = items;
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View itemView, int i, long l) {

                        // With no adapter yet, nothing is added, but the dialog still closes and
                        // the snackbar still appears.
                        if(adapter != null) {
                            if(zone.getName().toLowerCase().contains("interstitial")) {
                                // The interstitial check is repeated here so that added profiles
                                // carry ad type INTERSTITIAL, while other zones keep the type the
                                // AdProfile constructor sets.
                                AdProfile p = new AdProfile(finalItems[i]);
                                p.setAdType("INTERSTITIAL");
                                providerList.add(p);
                            } else {
                                providerList.add(new AdProfile(finalItems[i]));
                            }
                            // The whole list is handed over again so the adapter shows the
                            // appended profile.
                            adapter.setZones(providerList);
                        }

                        alertDialog.dismiss();
                        // view here is the floating button passed to onClick, not the clicked row,
                        // so the snackbar is anchored to the button.
                        Snackbar.make(view, finalItems[i] + " added", Snackbar.LENGTH_SHORT)
                                .show();
                    }
                });
                alertDialog.show();
                return;
            }
        });
        // 1) set up recyclerview with list
        // 2) attach listener

        // When you start dragging, tell the itemTouchHelper
        adapter = new RecyclerListAdapter(
                getContext(),
                providerList,
                new DragStartListener() {
                    @Override
                    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                        // itemTouchHelper is assigned further down in initViews, after this
                        // listener is created, and is only read once a drag begins, by which time
                        // it is set.
                        itemTouchHelper.startDrag(viewHolder);
                    }
                });

        // Declares that adapter content changes do not alter the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The callback gets the adapter, and the helper attached below runs both the drags started
        // through onStartDrag and the callback's handling of them.
        ItemTouchCallback callback = new ItemTouchCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        return view;
    }

    /**
     * Hands the zone's list to the adapter if the view already exists (a page restored after
     * recreation). A null zone throws here.
     */
    public final void setZone(ZoneConfig zone) {
        this.zone = zone;
        // Until the view exists, this field is what initViews passes to the adapter it creates.
        this.providerList = zone.getAdProfiles();
        if (adapter != null) adapter.setZones(providerList);
    }

    /**
     * The arguments are empty and the zone is never stored in them. The pager adapter sets the
     * zone on every page it shows, restored ones included.
     */
    public static WaterfallZoneFragment newInstance() {
        Bundle args = new Bundle();
        WaterfallZoneFragment fragment = new WaterfallZoneFragment();
        fragment.setArguments(args);
        return fragment;
    }
}

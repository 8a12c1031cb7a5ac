/*
 * Shows an AdProfileList as draggable rows, each with a name, a drag handle and two checkboxes
 * that write straight into the bound AdProfile. ItemTouchCallback calls onItemMove and
 * onItemDismiss, which change the list in place and notify the RecyclerView. Touching a row's
 * handle asks the DragStartListener to begin a drag. A null list shows as zero rows, and setZones
 * swaps in a new list and redraws everything.
 */
package com.calldorado.android.ui.debugDialogItems.waterfall;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calldorado.android.R;
import com.calldorado.data.AdProfile;
import com.calldorado.data.AdProfileList;

import java.util.Collections;

public class RecyclerListAdapter
        extends RecyclerView.Adapter implements ItemTouchListener {

    private Context context;

    /**
     * Held by reference, so swaps, removals and checkbox changes made here alter the caller's list
     * and its profiles.
     */
    AdProfileList zones;
    final DragStartListener dragListener;

    /**
     * Looks up the row's views once per inflated layout, so binding doesn't search the view tree
     * again.
     */
    public static final class WaterfallViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final ImageView handle;
        private CheckBox nfCheckBox;
        private CheckBox testAdCheckBox;

        public WaterfallViewHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.text);
            handle = (ImageView) itemView.findViewById(R.id.handle);
            nfCheckBox = (CheckBox) itemView.findViewById(R.id.item_waterfall_nf_cb);
            testAdCheckBox = (CheckBox) itemView.findViewById(R.id.item_waterfall_test_ad_cb);
        }

        public final CheckBox getNfCheckBox() {
            return nfCheckBox;
        }

        public final CheckBox getTestAdCheckBox() {
            return testAdCheckBox;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        final WaterfallViewHolder viewHolder =
                (WaterfallViewHolder) holder;

        final AdProfile adProfile = zones.get(position);
        viewHolder.title.setText(adProfile.getName());
        // Start a drag whenever the handle view is touched
        viewHolder.handle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                // Only the initial touch starts the drag, so the row follows the finger without
                // waiting for a long press; returning false leaves the event unconsumed.
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    dragListener.onStartDrag(viewHolder);
                }
                return false;
            }
        });

        // Listeners are replaced on each bind before the setChecked calls below, so a recycled
        // holder's old listener can't write the new row's state into the previous profile;
        // setChecked then fires the new listener, which writes back the value just read.
        viewHolder.getNfCheckBox()
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (zones != null) {
                            adProfile.setNf(isChecked);
                        }
                    }
                });

        viewHolder.getTestAdCheckBox()
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (zones != null) {
                            adProfile.setTestAd(isChecked);
                        }
                    }
                });

        viewHolder.getTestAdCheckBox().setChecked(adProfile.isTestAd());
        viewHolder.getNfCheckBox().setChecked(adProfile.isNf());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_waterfall, parent, false);
        return new WaterfallViewHolder(itemView);
    }

    public RecyclerListAdapter(Context aContext,
                               AdProfileList aData,
                               DragStartListener dragListener) {
        context = aContext;
        zones = aData;

        this.dragListener = dragListener;
    }

    @Override
    public final void onItemDismiss(int position) {
        // Removes by index, matching the position the swipe reported.
        zones.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public final void onItemMove(int fromPosition, int toPosition) {
        // Swapping suits the one-row-at-a-time moves a drag produces: dragging row 0 down past
        // rows 1 and 2 gives swaps (0,1) then (1,2), which leaves the dragged profile at index 2.
        Collections.swap(zones, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public int getItemCount() {

        return zones == null ? 0 : zones.size();
    }

    public final void setZones(AdProfileList zones) {
        this.zones = zones;
        notifyDataSetChanged();
    }
}

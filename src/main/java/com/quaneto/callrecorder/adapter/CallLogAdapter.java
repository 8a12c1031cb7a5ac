/*
 * Feeds a RecyclerView with a mixed list of call recordings and native ads, and picks each row's
 * layout from the runtime type of its entry. Recording rows look up the caller's name and photo in
 * the contacts provider. They show a date header only on rows flagged as the start of a group, and
 * they highlight positions marked in the selection array. setItems rebuilds the group flags to
 * match the list, filter swaps in a matching sublist, and deleteSelected removes chosen recordings
 * from the list and their files from external storage. Clicks are passed on by position to the
 * listeners given at construction.
 */
package com.quaneto.callrecorder.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.quaneto.callrecorder.R;
import com.quaneto.callrecorder.utils.RecordingInfo;
import com.quaneto.callrecorder.utils.RecordingStorage;
import com.quaneto.callrecorder.utils.SettingsHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CallLogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context appContext;
    /**
     * Snapshot of the list as it was at the first filter call; every later query searches this
     * snapshot, so a new query can widen the result again instead of only narrowing the previous
     * one.
     */
    public List<Object> filteredItems;
    List<Object> items = new ArrayList<>();
    private InboxAdapter.ItemClickListener clickListener;
    private InboxAdapter.ItemLongClickListener longClickListener;
    /**
     * Keyed by adapter position; a true value paints that row with the highlight colour.
     */
    private SparseBooleanArray selection = new SparseBooleanArray();
    private NativeAdsManager adManager;
    /**
     * Holds one entry per element of items, 1 where a recording begins a new group and 0 otherwise
     * (non-recordings are always 0), so an index here lines up with an adapter position.
     */
    ArrayList<Integer> dayStartFlags = new ArrayList<>();
    /**
     * Grouping key of the last recording seen while setItems walks the list; reset to null at the
     * start of each walk.
     */
    private String lastDay;

    public CallLogAdapter(Context context, List<Object> items, InboxAdapter.ItemClickListener clickListener,
                          InboxAdapter.ItemLongClickListener longClickListener,  NativeAdsManager adManager) {
        // Held by this instance only; contact lookups and ad views use it.
        appContext = context;
        this.longClickListener = longClickListener;
        this.clickListener = clickListener;
        this.adManager = adManager;
        this.items = items;
        setItems(items);
    }

    /**
     * Holds the views of an ad row and binds one ad into them; it is built for view type 1 and any
     * unknown type.
     */
    public static class NativeAdViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private TextView bodyView;
        private AdIconView iconView;
        private Button callToActionButton;
        private RelativeLayout choiceContainer;

        public NativeAdViewHolder(View itemView) {
            super(itemView);
            callToActionButton = (Button) itemView.findViewById(R.id.native_ad_button);
            bodyView = (TextView) itemView.findViewById(R.id.native_ad_body_text_view);
            titleView = (TextView) itemView.findViewById(R.id.native_ad_title_text_view);
            iconView = (AdIconView) itemView.findViewById(R.id.native_ad_image_view);
            choiceContainer = (RelativeLayout) itemView.findViewById(R.id.native_ad_choice_container);
        }

        /**
         * With a null ad only the title changes to a placeholder, and the other views keep
         * whatever they showed before. Otherwise the ad-choices container is emptied before a new
         * badge is added, so recycled rows don't stack badges. Then the text fields are filled,
         * and the whole row is registered with the ad so taps on the title, button, icon or body
         * count as ad clicks.
         */
        public void bindAd(NativeAd nativeAd, Context context) {
            if (nativeAd == null) {
                titleView.setText("No Ad");
                return;
            }

            AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd, true);
            choiceContainer.removeAllViews();
            choiceContainer.addView(adChoicesView);

            titleView.setText(nativeAd.getAdvertiserName());
            bodyView.setText(nativeAd.getAdBodyText());
            callToActionButton.setText(nativeAd.getAdCallToAction());

            List<View> clickableViews = new ArrayList<>();
            clickableViews.add(titleView);
            clickableViews.add(callToActionButton);
            clickableViews.add(iconView);
            clickableViews.add(bodyView);
            MediaView mediaView = new MediaView(context);
            mediaView.setLayoutParams(new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            nativeAd.registerViewForInteraction(itemView, mediaView, iconView, clickableViews);
        }
    }


    /**
     * Item ViewHolder for the RecyclerView layout.
     */
    public static class CallViewHolder extends RecyclerView.ViewHolder {
        LinearLayout inboxItemLayout;
        LinearLayout dateLayout;

        ImageView contactPicture;
        ImageView callTypeIcon;
        TextView nameView;
        TextView startTimeView;
        TextView elapsedView;
        TextView dateView;

        public CallViewHolder(View itemView) {
            super(itemView);

            inboxItemLayout = itemView.findViewById(R.id.ll_parent_inbox);
            dateLayout = itemView.findViewById(R.id.ll_parent_date);
            contactPicture = itemView.findViewById(R.id.ivContactPicture);
            callTypeIcon = itemView.findViewById(R.id.ivCallType);
            nameView = itemView.findViewById(R.id.tvDisplayName);
            startTimeView = itemView.findViewById(R.id.tvTimeStart);
            elapsedView = itemView.findViewById(R.id.tvTimeElapsed);
            dateView = itemView.findViewById(R.id.tvDate);
        }
    }

    /**
     * Queries the contacts phone-lookup filter for the number and returns the display name of the
     * first match. It returns null when the provider gives no cursor or no row, and it closes the
     * cursor before returning.
     */
    private String lookupContactName(Context context,String phoneNumber) {
        String contactName  = null;

        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor cursor = cr.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return contactName;
    }

    /**
     * Same lookup as lookupContactName, but it reads the photo URI of the first match and decodes
     * that stream into a bitmap. It returns null when there is no match, no photo, or the stream
     * can't be opened; the stream is closed in the finally block.
     */
    public Bitmap loadContactPhoto(Context context,String phoneNumber) {

        Bitmap photo = null;
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor cursor = cr.query(uri, new String[]{ContactsContract.PhoneLookup.PHOTO_URI}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String pic = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.PHOTO_URI));
                if (pic != null) {
                    InputStream in = null;
                    try {
                        in = context.getContentResolver().openInputStream(Uri.parse(pic));
                        photo = BitmapFactory.decodeStream(in);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException ignore) {
                            }
                        }
                    }
                }
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return photo;
    }


    /**
     * Type 0 gets the recording row layout; type 1 and any other value fall through to the ad
     * layout, so an unknown type still gets a holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        RecyclerView.ViewHolder holder;
        switch (type) {
            case 0:
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_item_inbox, parent, false);
                holder = new CallViewHolder(itemView);
                break;

            case 1:
            default:

                View nativeAdLayout = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.native_ad_layout, parent, false);
                holder = new NativeAdViewHolder(nativeAdLayout);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Switches on the same type test that onCreateViewHolder used, so each cast below matches
        // the holder that was built for this position.
        switch (getItemViewType(position)) {
            case 0:
                CallViewHolder vh = (CallViewHolder) holder;
                RecordingInfo current = (RecordingInfo) items.get(position);
                // Rebuilds dayStartFlags from the current items before reading them; filter
                // replaces items without touching the flags, so without this the flag at a
                // position could belong to another entry or be out of range.
                setItems(items);
                if (dayStartFlags.get(position)==1)
                    vh.dateLayout.setVisibility(View.VISIBLE);
                else
                    vh.dateLayout.setVisibility(View.GONE);

                    // The recording's getTime() value is used as the phone number for the contact
                    // lookup and, when no contact matches, is shown as the name itself.
                    String   string = lookupContactName(appContext,current.getTime());
                    if (string!=null)
                    vh.nameView.setText(string);
                    else
                    vh.nameView.setText(current.getTime());
                vh.startTimeView.setText(current.getSize());
                // Turns an mm:ss text into seconds and back into hh:mm:ss, e.g. "62:05" gives 3725
                // seconds and shows as "01:02:05".
                vh.elapsedView.setText(formatDuration(parseDuration(current.getFormat())));

                String names;
                // A name equal to "wrong" drops the name prefix, so the date line starts directly
                // with the type.
                if (current.getName().equals("wrong"))
                    names = "";
                else

                    names = current.getName() + ", ";

                // Rows not marked in selection are reset to white, which matters because holders
                // are reused for other positions.
                vh.inboxItemLayout.setBackgroundColor(selection.get(position)?Color.parseColor("#c3e4d0"):Color.parseColor("#ffffff"));
                vh.dateView.setText(names+ current.getType()+
                        " " +current.getNumber()+ " " +current.getDuration());

                vh.startTimeView.setText(current.getSize());

                Bitmap myIcon;

                // When no contact photo is found the default user icon is set, so a reused holder
                // never keeps another caller's picture.
                if (loadContactPhoto(appContext,current.getTime()) != null){
                    myIcon = loadContactPhoto(appContext,current.getTime());
                    vh.contactPicture.setImageBitmap(myIcon);
                } else {
                    vh.contactPicture.setImageResource(R.drawable.ic_user);
                }

                // Direction "0" selects the incoming icon; any other value shows the outgoing one.
                if ( current.getDirection().equals("0"))
                    vh.callTypeIcon.setImageResource(R.drawable.ic_incomming);
                  else
                    vh.callTypeIcon.setImageResource(R.drawable.ic_outgoing);

                // The tag carries the recording's file path for code that reads it back from the
                // row view.
                vh.inboxItemLayout.setTag(current.getFilePath());
                vh.inboxItemLayout.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (clickListener != null) {
                                    // Reports the position this holder was bound at, captured in
                                    // the closure, not a position looked up at click time.
                                    clickListener.onItemClick(position);

                                }
                            }
                        }
                );
                vh.inboxItemLayout.setOnLongClickListener(
                        new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                if (longClickListener != null) {
                                    longClickListener.onItemLongClick(view, position);
                                }
                                // Returning true consumes the long press, so the short-click
                                // listener doesn't also fire for the same touch.
                                return true;
                            }
                        }
                );

                break;

            case 1:

                // A null entry also gets type 1 because it is not a RecordingInfo, and lands here:
                // the manager's next ad is used if ads are loaded, else the placeholder is shown.
                NativeAd nativeAd = (NativeAd) items.get(position);
                NativeAdViewHolder  ad = (NativeAdViewHolder) holder;
                if (nativeAd != null) {

                    ad.bindAd(nativeAd, appContext);

                } else if (adManager != null && adManager.isLoaded()) {

                    NativeAd nativeAd1 = adManager.nextNativeAd();
                    ad.bindAd(nativeAd1, appContext);

                } else {
                    ad.bindAd(null, appContext);
                }

                break;

            default:
                break;
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Any entry that is not a RecordingInfo, including null, is treated as an ad row.
        return items.get(position) instanceof RecordingInfo ? 0 : 1;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void clearSelection() {
        // A fresh array drops every mark at once; the refresh rebinds rows so their backgrounds go
        // back to white.
        selection = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public void setSelectedItems(SparseBooleanArray selection) {

        // Keeps the caller's array object itself, so later changes the caller makes to it show up
        // at the next rebind.
        this.selection = selection;
        notifyDataSetChanged();

    }

    public SparseBooleanArray getSelectedItems() {
        return selection;
    }

    /**
     * Walks the marked keys from last to first. SparseBooleanArray keeps its keys in ascending
     * order, so higher positions are removed before lower ones and no removal shifts a position
     * still to be read. Each marked position must hold a RecordingInfo, or the cast throws. After
     * all removals and file deletions, the group flags are rebuilt and the list refreshed.
     */
    public void deleteSelected(SparseBooleanArray selection) {
        for (int i = selection.size() - 1; i >= 0; i--) {
            if (selection.valueAt(i)) {
                RecordingInfo recording = (RecordingInfo) items.get(selection.keyAt(i));

                items.remove(recording);

                // Path is external storage / recordings folder / subfolder derived from the file
                // name / file name.
                String filePath = Environment.getExternalStorageDirectory().toString() + "/"
                        + SettingsHelper.getRecorderDirectory(appContext)+"/" + RecordingStorage.getSubfolder(recording.getFilePath())+"/" +recording.getFilePath();
                deleteFile(filePath);
            }
        }
        setItems(items);
        notifyDataSetChanged();
    }

    // Parses "mm:ss" into seconds; returns 0 when the text can't be parsed.
    private int parseDuration(String data) {

        int total = 0;

        if(data != null && !data.isEmpty()) {
            try {

                int colonIndex = data.indexOf(':');
                Log.d("AdapterSaved","conlonIndex = "+ colonIndex);
                // e.g. "3:25" gives 3*60+25 = 205; with no colon, indexOf returns -1 and substring
                // throws, which the catch turns into 0, since total is only added to after both
                // parts parse.
                int minute = Integer.parseInt(data.substring(0,colonIndex));
                Log.d("AdapterSaved","minutes = "+ minute);
                int seconds = Integer.parseInt(data.substring(colonIndex+1));
                Log.d("AdapterSaved","seconds = "+ seconds);

                total += minute * 60;
                total += seconds;

            } catch (Exception ignore) {
            }
        }

        return total;
    }
    /**
     * Splits seconds into hours, minutes and seconds, each passed through twoDigits; hours have no
     * cap, so 360000 seconds gives "100:00:00".
     */
    private String formatDuration(int duration) {
        int hrs = duration / 3600;
        int mins = (duration % 3600) / 60;
        int sec = duration % 60;

        String time = twoDigits(hrs) + ":";
        time += twoDigits(mins) + ":";
        time += twoDigits(sec);

        return time;
    }

    /**
     * Pads 0 to 9 with a leading zero, e.g. 7 becomes "07"; values of 10 or more come back
     * unchanged.
     */
    private String twoDigits(int num) {
        String time;

        if (num == 0) {
            time = "00";
        } else if (num / 10 == 0) {
            time = "0" + num;
        } else {
            time = String.valueOf(num);
        }
        return time;
    }
    // Flags with 1 each recording that starts a new group, so its date header is shown.
    public void setItems(List<Object> items) {
        dayStartFlags.clear();
       lastDay = null;
        this.items = items;

        // A group is a run of recordings with equal getContactName() values, and only a change
        // from the previous recording starts a new one. For example, keys A, A, B, A give flags 1,
        // 0, 1, 1. Non-recordings don't reset lastDay, so A, ad, A gives 1, 0, 0.
        for (Object object : items) {
            if (object instanceof RecordingInfo) {
                RecordingInfo item = (RecordingInfo) object;
                if (lastDay == null) {

                    lastDay = item.getContactName();
                    dayStartFlags.add(1);
                } else if (!lastDay.equals(item.getContactName())) {

                    lastDay = item.getContactName();
                    dayStartFlags.add(1);
                } else {

                    dayStartFlags.add(0);
                }
            } else {
                dayStartFlags.add(0);
            }
        }
        Log.d("AdapterSaved", "getDayPossition: " + dayStartFlags);
    }
    /**
     * A path that doesn't exist is skipped without any signal to the caller.
     */
    public void deleteFile(String name) {
        File file = new File(name);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Keeps recordings whose file name or getTime() value contains the query, ignoring case, and
     * drops ads from the result. A null query leaves items as they are and only refreshes the
     * view.
     */
    public void filter(String query) {

        List<Object> applyFilter = new ArrayList<>();

        if(filteredItems ==null)
            filteredItems = items;

        if (query != null) {

            if (filteredItems != null && filteredItems.size() > 0) {

                for (Object callLog : filteredItems) {
                    if (callLog instanceof RecordingInfo) {

                        RecordingInfo log = (RecordingInfo) callLog;
                        if (log.getFileName().toLowerCase().contains(query.toLowerCase())
                                || log.getTime().toLowerCase().contains(query.toLowerCase())) {
                            applyFilter.add(log);
                        }

                    }
                }
            }

            items = applyFilter;
            notifyDataSetChanged();
        }  else {
            notifyDataSetChanged();
        }
    }
}

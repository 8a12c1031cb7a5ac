/*
 * Shows the same mixed recordings-and-ads list as the inbox, reusing InboxAdapter's holders and
 * listener interfaces, and adds text filtering, selection highlight and deletion. filter keeps the
 * unfiltered list in allItems and swaps items for the matches. removeItem and deleteSelectedItems
 * remove from both lists, and deleteSelectedItems also deletes the files under the recorder
 * directory. Header visibility comes from headerFlags, which updateHeaderFlags rebuilds from items
 * in the constructor, after deletions and on every content bind. Selection is a SparseBooleanArray
 * keyed by position, replaced through setSelectedItems and reset by clearSelection.
 */
package com.quaneto.callrecorder.adapter;

import android.app.Activity;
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

public class SearchInboxAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // Listeners
    private InboxAdapter.ItemClickListener clickListener;
    private InboxAdapter.ItemLongClickListener longClickListener;
    /**
     * Scratch value for updateHeaderFlags: the contact name of the last recording seen during its
     * scan.
     */
    private String lastDate;
    /**
     * The given list becomes items directly, so edits made here also change the caller's list.
     * headerFlags is built before the first bind.
     */
    public SearchInboxAdapter(Activity activity, ArrayList<Object> items, InboxAdapter.ItemClickListener clickListener, InboxAdapter.ItemLongClickListener longClickListener, NativeAdsManager adsManager) {
        // Held by this instance only.
        context = activity;
        this.items = items;
        this.longClickListener = longClickListener;
        this.clickListener = clickListener;
        this.adsManager = adsManager;

        // Generate flags for header
        updateHeaderFlags(this.items);
    }

    /**
     * Appends one flag per entry, in items order. A recording gets 1 when it is the first or its
     * contact name differs from the last recording's, and 0 otherwise; every ad gets 0. Example:
     * [A, A, ad, B, ad, B] gives 1,0,0,1,0,0. A recording with a null name leaves lastDate null,
     * so the next recording also gets 1.
     */
    public void updateHeaderFlags(List<Object> items) {
        // Flags are appended, so the list must be cleared first or the indexes would no longer
        // line up with items.
        headerFlags.clear();
        lastDate = null;
        for (Object item : items) {
            if (item instanceof RecordingInfo) {
                RecordingInfo recordingInfo = (RecordingInfo) item;

                // Flag the first item of each group so its header is shown
                if (lastDate == null) {
                    lastDate = recordingInfo.getContactName();
                    headerFlags.add(1);
                } else if (!lastDate.equals(recordingInfo.getContactName())) {
                    lastDate = recordingInfo.getContactName();
                    headerFlags.add(1);
                } else {
                    headerFlags.add(0);
                }
            } else {
                headerFlags.add(0);
            }


        }
    }

    /**
     * Returns DISPLAY_NAME of the first PhoneLookup match for the encoded key, or null when
     * nothing matches. The cursor is closed before returning.
     */
    private String lookupDisplayName(Context context, String lookupKey) {
        String displayName = null;

        Cursor cursor = context.getContentResolver().query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(lookupKey)),
                new String[]{
                        ContactsContract.Contacts.DISPLAY_NAME
                }, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst())
                displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return displayName;
    }

    /**
     * Looks up the contact's PHOTO_URI and decodes it. It returns null when there is no match, no
     * photo, no file or undecodable data.
     */
    public Bitmap loadContactPhoto(Context context, String phoneNumber) {

        Bitmap photoBitmap = null;

        Cursor cursor = context.getContentResolver().query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber)),
                new String[]{
                        ContactsContract.Contacts.PHOTO_URI
                }, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String photoUri = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_URI));
                if (photoUri != null) {
                    InputStream photoStream = null;
                    try {
                        photoStream = context.getContentResolver().openInputStream(Uri.parse(photoUri));
                        photoBitmap = BitmapFactory.decodeStream(photoStream);
                    } catch (FileNotFoundException fnfe) {
                        fnfe.printStackTrace();
                    } finally {
                        if (photoStream != null) {
                            try {
                                photoStream.close();
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                            }
                        }
                    }
                }
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return photoBitmap;
    }

    private static final int VIEW_TYPE_CONTENT = 0;
    private static final int VIEW_TYPE_AD = 1;
    /**
     * The Activity passed to the constructor, used for contact queries, ad binding and the
     * recorder-directory setting.
     */
    Context context;
    /**
     * The rows currently shown. filter replaces this reference with a new list of matches.
     */
    List<Object> items = new ArrayList<>();
    /**
     * The unfiltered list. It is null until the first filter call, which sets it to the items of
     * that moment.
     */
    public List<Object> allItems;
    /**
     * Keys are positions in items. A position without a key reads as false, meaning not selected.
     */
    private SparseBooleanArray selectedItems = new SparseBooleanArray();
    private NativeAdsManager adsManager;
    /**
     * Holds one entry per item of items, read by position in onBindViewHolder.
     */
    ArrayList<Integer> headerFlags = new ArrayList<>();

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        switch (viewType) {
            case VIEW_TYPE_CONTENT:
                Log.d("AdapterInbox2", "onBindViewHolder: ");
                // Create a new view, which represents the list item
                // and inflate it from xml layout file
                View itemInboxView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_inbox, parent, false);
                viewHolder = new InboxAdapter.InboxViewHolder(itemInboxView);
                break;
            default:
                // Create a new view, which represents the list item
                // and inflate it from xml layout file
                View nativeAdView = LayoutInflater.from(parent.getContext()).inflate(R.layout.native_ad_layout, parent, false);
                viewHolder = new InboxAdapter.AdViewHolder(nativeAdView);
                break;
        }
        return viewHolder;

    }

    // Return the size of your dataSet (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return items.size();
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        switch (getItemViewType(position)) {
            case VIEW_TYPE_AD:
                // Ad slots must hold a NativeAd or null. Null slots take the manager's next ad
                // when it is loaded, or the "No Ad" placeholder otherwise.
                NativeAd currentAd = (NativeAd) items.get(position);
                InboxAdapter.AdViewHolder adHolder = (InboxAdapter.AdViewHolder) holder;
                if (currentAd != null) {
                    adHolder.bindAd(currentAd, context);
                } else {
                    if (adsManager != null && adsManager.isLoaded()) {
                        adHolder.bindAd(adsManager.nextNativeAd(), context);
                    } else {
                        adHolder.bindAd(null, context);
                    }
                }
                break;
            case VIEW_TYPE_CONTENT:
                // Get RecordingInfo for this position and put in holder
                InboxAdapter.InboxViewHolder contentHolder = (InboxAdapter.InboxViewHolder) holder;
                final RecordingInfo recordingInfo = (RecordingInfo) items.get(position);

                // Show the header only for the first item of each group
                updateHeaderFlags(items);
                if (headerFlags.get(position) == 1) {
                    contentHolder.dateLayout.setVisibility(View.VISIBLE);
                } else {
                    contentHolder.dateLayout.setVisibility(View.GONE);
                }

                // Get display name and set
                String displayName = lookupDisplayName(context, recordingInfo.getTime());

                if (displayName != null)
                    contentHolder.displayNameText.setText(displayName);
                else
                    contentHolder.displayNameText.setText(recordingInfo.getTime());

                contentHolder.startTimeText.setText(recordingInfo.getSize());

                Log.d("AdapterInbox2", "items.get(i).getElapsedTime() = " + recordingInfo.getFormat());
                // convert elapsed time into usable format
                parseElapsedSeconds(recordingInfo.getFormat());
                // Example: "3:07" parses to 187 seconds and is shown as "00:03:07".
                String formattedElapsedTime = formatDuration(parseElapsedSeconds(recordingInfo.getFormat()));

                contentHolder.elapsedTimeText.setText(formattedElapsedTime);
                String contactName = recordingInfo.getName();
                // A name equal to "wrong" drops the prefix, so the line starts with the type. Any
                // other name is prefixed as "name, ". A null name throws here.
                if (contactName.equals("wrong")) {
                    contactName = "";
                } else {
                    contactName = contactName + ", ";
                }
                contentHolder.dateText.setText(contactName + recordingInfo.getType() + " " + recordingInfo.getNumber() + " " + recordingInfo.getDuration());
                contentHolder.startTimeText.setText(recordingInfo.getSize());

                Bitmap photo = loadContactPhoto(context, recordingInfo.getTime());

                if (photo != null) {
                    contentHolder.contactPicture.setImageBitmap(loadContactPhoto(context, recordingInfo.getTime()));
                } else {
                    contentHolder.contactPicture.setImageResource(R.drawable.ic_user);
                }

                // Direction "0" shows the incoming icon. Any other value shows the outgoing icon,
                // and a null direction throws.
                if (recordingInfo.getDirection().equals("0")) {      // Incoming call
                    contentHolder.callTypeIcon.setImageResource(R.drawable.ic_incomming);
                } else {    // Outgoing call
                    contentHolder.callTypeIcon.setImageResource(R.drawable.ic_outgoing);
                }

                contentHolder.parentLayout.setTag(recordingInfo.getFilePath());

                // Highlight selected items
                contentHolder.parentLayout.setBackgroundColor(selectedItems.get(position) ? Color.parseColor("#c3e4d0") : Color.parseColor("#ffffff"));

                // Call back listeners
                // Item onClickListener
                contentHolder.parentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (clickListener != null) {
                            clickListener.onItemClick(position);
                        }
                    }
                });
                contentHolder.parentLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (longClickListener != null) {
                            longClickListener.onItemLongClick(v, position);
                        }
                        // Returning true consumes the long press even without a listener, so no
                        // click follows it.
                        return true;
                    }
                });
                break;
            default:
                break;
        }

    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) instanceof RecordingInfo ? VIEW_TYPE_CONTENT : VIEW_TYPE_AD;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public Object getItem(int position) {
        // Reads from the current list, which may be filtered, so positions match what is on
        // screen.
        return items.get(position);
    }

    // Select/deselect item highlight
    public void setSelectedItems(SparseBooleanArray selectedItems) {
        // Keeps the caller's array by reference and redraws every row to apply the highlight.
        this.selectedItems = selectedItems;
        notifyDataSetChanged();
    }

    //     Parse elapsed time string and convert to total seconds
    private int parseElapsedSeconds(String elapsedTime) {
        if (elapsedTime != null && !elapsedTime.isEmpty()) {
            try {
                int colonIndex = elapsedTime.indexOf(':');
                Log.d("AdapterInbox2", "conlonIndex = " + colonIndex);
                int minutes = Integer.parseInt(elapsedTime.substring(0, colonIndex));
                Log.d("AdapterInbox2", "minutes = " + minutes);
                int seconds = Integer.parseInt(elapsedTime.substring(colonIndex + 1));
                Log.d("AdapterInbox2", "seconds = " + seconds);
                return minutes * 60 + seconds;
            } catch (Exception ex) {
                return 0;
            }
        }
        return 0;
    }

    //    Format elapsedTime as String in proper format
    private String formatDuration(int totalSeconds) {
        int hours = totalSeconds / (60 * 60);
        int minutes = (totalSeconds % (60 * 60)) / 60;
        int seconds = totalSeconds % 60;

        String formattedHours = twoDigits(hours);
        String formattedMinutes = twoDigits(minutes);
        String formattedSeconds = twoDigits(seconds);
        return formattedHours + ":" + formattedMinutes + ":" + formattedSeconds;
    }

    //      Add zero to single digits (ex. 1:5 -> 01:05)
    private String twoDigits(int n) {
        // Values 0 to 9 get a leading zero, and 10 and above are returned as they are.
        if (n == 0) {
            return "00";
        }
        if (n / 10 == 0) {
            return "0" + n;
        }
        return String.valueOf(n);
    }

    // Remove selected selections
    public void clearSelection() {
        // A new array replaces the reference instead of clearing the old one, so an array obtained
        // earlier from getSelectedItems keeps its contents.
        selectedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public SparseBooleanArray getSelectedItems() {
        return selectedItems;
    }

    public void deleteSelectedItems(SparseBooleanArray selectedItems) {

        // Walks from the highest key down. SparseBooleanArray keys are kept in ascending order, so
        // removing later positions first leaves the lower keys pointing at the same rows. Entries
        // with a false value are skipped, and every selected key must index a RecordingInfo or the
        // cast fails.
        for (int i = selectedItems.size() - 1; i >= 0; i--) {
            if (selectedItems.valueAt(i)) {
                // Get file info
                RecordingInfo recordingInfo = (RecordingInfo) items.get(selectedItems.keyAt(i));

                items.remove(recordingInfo);
                // The reference check skips a second removal when no filter has yet separated
                // allItems from items.
                if (allItems != null && allItems != items) {
                    allItems.remove(recordingInfo);
                }

                // Delete file from storage
                deleteFile(Environment.getExternalStorageDirectory().toString() + "/" + SettingsHelper.getRecorderDirectory(context) +
                        "/" + RecordingStorage.getSubfolder(recordingInfo.getFilePath()) + "/" + recordingInfo.getFilePath());
            }
        }

        // Generate flags for header
        updateHeaderFlags(this.items);
    }

    // Remove a single item
    public void removeItem(RecordingInfo recordingInfo) {
        items.remove(recordingInfo);
        // When both names refer to one list, removing only once leaves any duplicate entry in
        // place.
        if (allItems != null && allItems != items) {
            allItems.remove(recordingInfo);
        }
        notifyDataSetChanged();
    }

    /**
     * A missing file is skipped, and the boolean result of delete is not checked.
     */
    public void deleteFile(String fileName) {
        File file = new File(fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * A null query leaves items unchanged. Otherwise the result holds only RecordingInfo entries
     * whose lower-cased file name or time contains the lower-cased query. An empty query keeps every
     * recording and drops every ad.
     */
    public void filter(String s) {
        List<Object> temp = new ArrayList();

        // The first call pins the full list: allItems keeps the old items reference while items is
        // then reassigned to the result. Later filters always search that pinned list.
        if (allItems == null) {
            allItems = items;
        }

        if (s != null) {

            if (allItems != null && allItems.size() > 0) {
                for (Object object : allItems) {
                    if (object instanceof RecordingInfo) {

                        RecordingInfo recordingInfo = (RecordingInfo) object;

                        // Example: the query "Rec" matches a recording whose file name is
                        // "rec_01.mp3".
                        if (recordingInfo.getFileName().toLowerCase().contains(s.toLowerCase()) ||
                                recordingInfo.getTime().toLowerCase().contains(s.toLowerCase())) {
                           temp.add(recordingInfo);
                        }
                    }
                }
            }

            // Ads never enter temp, so the filtered list holds only recordings. headerFlags
            // catches up on the next content bind.
            items = temp;

            notifyDataSetChanged();
        } else {
            // A null query leaves items as they are and only redraws.
            notifyDataSetChanged();
        }
    }

}

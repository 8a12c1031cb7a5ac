/*
 * Feeds a RecyclerView from a mixed list in which RecordingInfo entries become inbox rows and
 * every other entry, null included, becomes a native ad row. getItemViewType picks the row type,
 * onCreateViewHolder inflates the matching layout into an InboxViewHolder or AdViewHolder, and
 * onBindViewHolder fills it. Recording rows look up a display name and photo in the contacts
 * provider, using getTime as the lookup key. A header appears only where getContactName changes
 * from the previous recording in list order. Taps and long presses go to the optional
 * ItemClickListener and ItemLongClickListener along with the row position.
 */
package com.quaneto.callrecorder.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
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
import com.quaneto.callrecorder.utils.DatabaseHelper;
import com.quaneto.callrecorder.utils.RecordingInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class InboxAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // Listeners
    private ItemClickListener clickListener;
    /**
     * Either listener may stay null, because the row handlers check before each call. With no
     * listeners set, a tap does nothing, while a long press is still consumed.
     */
    private ItemLongClickListener longClickListener;
    /**
     * Holds getContactName of the closest RecordingInfo before the row being bound, so the header
     * decision depends on list position rather than on bind order.
     */
    private String lastDate;

    /**
     * Queries PhoneLookup with the key URI-encoded into the filter path and returns DISPLAY_NAME
     * from the first match. It returns null when the cursor is null or has no rows, and it closes
     * the cursor before returning.
     */
    private String lookupDisplayName(Context context, String lookupKey) {
        String displayName = null;

        Cursor cursor = context.getContentResolver().query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(lookupKey)),
                new String[]{
                        ContactsContract.Contacts.DISPLAY_NAME
                }, null, null, null);

        if (cursor != null) {
            // moveToFirst is false when nothing matches, so displayName stays null and the caller
            // falls back to the raw key.
            if (cursor.moveToFirst())
                displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return displayName;
    }

    /**
     * Resolves the number through PhoneLookup to the contact's PHOTO_URI, then opens and decodes
     * that image. It returns null when there is no match, no photo, no file behind the URI, or
     * data BitmapFactory can't decode.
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
                // getColumnIndexOrThrow throws IllegalArgumentException if PHOTO_URI is missing
                // from the projection, so the projection above must keep that column.
                String photoUri = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_URI));
                if (photoUri != null) {
                    InputStream photoStream = null;
                    try {
                        photoStream = context.getContentResolver().openInputStream(Uri.parse(photoUri));
                        photoBitmap = BitmapFactory.decodeStream(photoStream);
                    } catch (FileNotFoundException fnfe) {
                        fnfe.printStackTrace();
                    } finally {
                        // The finally block closes the stream whether decoding succeeded or not.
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

    // Item ViewHolder to hold views representing each Call Rec item
    public static class InboxViewHolder extends RecyclerView.ViewHolder {
        /**
         * Child views are looked up once per inflated row so that binding doesn't repeat
         * findViewById. dateLayout is the group header that each bind shows or hides.
         */
        LinearLayout parentLayout;
        LinearLayout dateLayout;
        ImageView contactPicture;
        ImageView callTypeIcon;
        TextView displayNameText;
        TextView startTimeText;
        TextView elapsedTimeText;
        TextView dateText;

        public InboxViewHolder(View itemView) {
            super(itemView);
            parentLayout = (LinearLayout) itemView.findViewById(R.id.ll_parent_inbox);
            dateLayout = (LinearLayout) itemView.findViewById(R.id.ll_parent_date);
            contactPicture = (ImageView) itemView.findViewById(R.id.ivContactPicture);
            callTypeIcon = (ImageView) itemView.findViewById(R.id.ivCallType);
            displayNameText = (TextView) itemView.findViewById(R.id.tvDisplayName);
            startTimeText = (TextView) itemView.findViewById(R.id.tvTimeStart);
            elapsedTimeText = (TextView) itemView.findViewById(R.id.tvTimeElapsed);
            dateText = (TextView) itemView.findViewById(R.id.tvDate);
        }
    }

    /**
     * Row type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    private static final int VIEW_TYPE_CONTENT = 0;
    private static final int VIEW_TYPE_AD = 1;
    /**
     * Held by this instance only. It serves as the Context for contact lookups and ad binding.
     */
    Activity activity;
    /**
     * Display order of all rows. RecordingInfo entries render as recordings and anything else as
     * an ad row, and the header check reads this order.
     */
    ArrayList<Object> items;
    /**
     * Ads come from here for ad slots that hold null. When it is null or not loaded, those slots
     * show the "No Ad" placeholder.
     */
    private NativeAdsManager adsManager;

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // Any view type other than VIEW_TYPE_CONTENT gets the ad layout, which matches
        // getItemViewType sending every non-recording entry to the ad type.
        switch (viewType) {
            case VIEW_TYPE_CONTENT:
                // Create a new view, which represents the list item
                // and inflate it from xml layout file
                View itemInboxView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_inbox, parent, false);
                viewHolder = new InboxViewHolder(itemInboxView);
                break;
            default:
                // Create a new view, which represents the list item
                // and inflate it from xml layout file
                View nativeAdView = LayoutInflater.from(parent.getContext()).inflate(R.layout.native_ad_layout, parent, false);
                viewHolder = new AdViewHolder(nativeAdView);
                break;
        }
        return viewHolder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        switch (getItemViewType(position)) {
            case VIEW_TYPE_AD:
                // A non-null slot is cast to NativeAd, so ad slots must hold a NativeAd or null. A
                // null value casts without error.
                NativeAd currentAd = (NativeAd) items.get(position);
                AdViewHolder adHolder = (AdViewHolder) holder;
                if (currentAd != null) {
                    adHolder.bindAd(currentAd, activity);
                } else {
                    // For an empty slot, the next ad is taken from the manager on every bind and
                    // is not stored back into items. Rebinding the same slot can therefore show a
                    // different ad.
                    if (adsManager != null && adsManager.isLoaded()) {
                        adHolder.bindAd(adsManager.nextNativeAd(), activity);
                    } else {
                        adHolder.bindAd(null, activity);
                    }
                }

                break;
            case VIEW_TYPE_CONTENT:
                InboxViewHolder contentHolder = (InboxViewHolder) holder;
                RecordingInfo recordingInfo = (RecordingInfo) items.get(position);

                Log.d("AdapterInbox", "onBindViewHolder: ");
                // Show the header only where the value differs from the previous RecordingInfo
                lastDate = null;
                // Walks backward past ad rows to the nearest earlier recording with a non-null
                // contact name; a recording whose name is null doesn't stop the search. Example:
                // for [A, ad, A, B], position 2 finds A at index 0 and hides its header, and
                // position 3 finds A and shows its header.
                for (int i = position - 1; i >= 0 && lastDate == null; i--)
                    if (items.get(i) instanceof RecordingInfo) lastDate = ((RecordingInfo) items.get(i)).getContactName();
                // No earlier named recording, as at position 0, means this row starts a group.
                if (lastDate == null) {
                    lastDate = recordingInfo.getContactName();
                    contentHolder.dateLayout.setVisibility(View.VISIBLE);
                } else if (!lastDate.equals(recordingInfo.getContactName())) {
                    lastDate = recordingInfo.getContactName();
                    contentHolder.dateLayout.setVisibility(View.VISIBLE);
                } else {
                    contentHolder.dateLayout.setVisibility(View.GONE);
                }

                // Get display name and set
                String displayName = lookupDisplayName(activity, recordingInfo.getTime());

                if (displayName != null)
                    contentHolder.displayNameText.setText(displayName);
                else
                    contentHolder.displayNameText.setText(recordingInfo.getTime());

                contentHolder.startTimeText.setText(recordingInfo.getSize());
                contentHolder.elapsedTimeText.setText(recordingInfo.getFormat());
                contentHolder.dateText.setText(recordingInfo.getName() + ", " + recordingInfo.getType() + " " + recordingInfo.getNumber() + " " + recordingInfo.getDuration());
                contentHolder.startTimeText.setText(recordingInfo.getSize());

                Bitmap photo = loadContactPhoto(activity, recordingInfo.getTime());

                // When no photo comes back, the ic_user drawable is set, so a recycled row never
                // keeps the previous contact's picture.
                if (photo != null) {
                    contentHolder.contactPicture.setImageBitmap(loadContactPhoto(activity, recordingInfo.getTime()));
                } else {
                    contentHolder.contactPicture.setImageResource(R.drawable.ic_user);
                }

                // The parent layout is tagged with the recording's file path so handlers that
                // receive the view can find the file. The next lines read the tag back through the
                // same view.
                contentHolder.parentLayout.setTag(recordingInfo.getFilePath());
                DatabaseHelper db = new DatabaseHelper(activity);
                LinearLayout llParent = (LinearLayout) ((LinearLayout) contentHolder.itemView).findViewById(R.id.ll_parent_inbox);
                // getFilePath must be non-null, or toString on the tag throws.
                String dbFileName = llParent.getTag().toString();

                // The path must contain a '.', or lastIndexOf returns -1 and substring throws. For
                // example, "rec.mp3" becomes "rec".
                String fileName = dbFileName.substring(0, dbFileName.lastIndexOf('.')); // Remove extension leaving only name
                Log.d("AdapterInbox", "getView()    dbFileName = " + fileName);

                // Call back listeners
                // Item onClickListener
                contentHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (clickListener != null) {
                            clickListener.onItemClick(position);
                        }
                    }
                });
                contentHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (longClickListener != null) {
                            longClickListener.onItemLongClick(v, position);
                        }
                        // Returning true consumes the long press even without a listener, so no
                        // click fires on release.
                        return true;
                    }
                });
                break;
            default:
                break;

        }
    }

    // Return the size of your dataSet (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the views of the ad layout and binds one NativeAd into them, including registering the
     * row for ad clicks.
     */
    public static class AdViewHolder extends RecyclerView.ViewHolder {

        private Button callToActionButton;
        private TextView bodyTextView;
        private TextView titleTextView;
        private AdIconView iconView;
        private RelativeLayout adChoicesContainer;

        public AdViewHolder(View itemView) {
            super(itemView);
            callToActionButton = (Button) itemView.findViewById(R.id.native_ad_button);
            bodyTextView = (TextView) itemView.findViewById(R.id.native_ad_body_text_view);
            titleTextView = (TextView) itemView.findViewById(R.id.native_ad_title_text_view);
            iconView = (AdIconView) itemView.findViewById(R.id.native_ad_image_view);
            adChoicesContainer = (RelativeLayout) itemView.findViewById(R.id.native_ad_choice_container);
        }

        public void bindAd(final NativeAd currentAd, Context context) {
            // A null ad only sets the title to "No Ad". The body, button text and choices
            // container keep whatever a recycled holder last showed.
            if (currentAd == null) {
                titleTextView.setText("No Ad");
                return;
            }
            /*
             * Create a AdChoicesView and add it to the ad's view
             */
            AdChoicesView adChoicesView = new AdChoicesView(context, currentAd, true);
            // Clearing first keeps a recycled holder from stacking one AdChoicesView per bind.
            adChoicesContainer.removeAllViews();
            adChoicesContainer.addView(adChoicesView);

            // Set the Text
            titleTextView.setText(currentAd.getAdvertiserName());
            bodyTextView.setText(currentAd.getAdBodyText());
            callToActionButton.setText(currentAd.getAdCallToAction());

            currentAd.getAdIcon();


            // These four views become the ad's tap targets. Other parts of itemView are not in the
            // list.
            List<View> clickableViews = new ArrayList<>();
            clickableViews.add(titleTextView);
            clickableViews.add(callToActionButton);
            clickableViews.add(iconView);
            clickableViews.add(bodyTextView);

            // A new MediaView with full width and wrapped height is built on every bind and handed
            // to registration; it is not added to the layout here.
            MediaView mediaView = new MediaView(context);
            mediaView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Ties itemView to this ad, with the icon view and the listed clickable views, so
            // impressions and clicks are tracked by the ads library.
            currentAd.registerViewForInteraction(itemView, mediaView, iconView, clickableViews);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not a RecordingInfo, including null slots, is an ad row.
        return items.get(position) instanceof RecordingInfo ? VIEW_TYPE_CONTENT : VIEW_TYPE_AD;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    // Listener Interfaces
    public interface ItemClickListener {
        /**
         * Receives the adapter position captured when the row was bound.
         */
        void onItemClick(int position);
    }

    public interface ItemLongClickListener {
        /**
         * The view passed in is the one the long-click handler was attached to.
         */
        void onItemLongClick(View view, int position);
    }
}

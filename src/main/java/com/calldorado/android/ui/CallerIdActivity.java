/*
 * Builds the after-call screen in code. onCreate reads the call extras and the search JSON, works
 * out the number and the caller name, and then stacks the caller card, the action carousel, a
 * RecyclerView of cards and a follow-up ListView in a vertical layout. The cards and follow-up
 * rows come from the client config for the "screen_type" extra, plus a call-log card and the
 * re-engagement rows valid at this moment. The news card is added later through addNewsCardFromDB.
 * Taps from cards, rows, the carousel and the caller card end in onItemClicked or the on…Click
 * methods, which launch intents through open, so a missing handler app is only logged. search,
 * phoneNumber, cards and cardAdapter are set in onCreate and read by these callbacks afterwards.
 */
package com.calldorado.android.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.callerid.LabelStrings;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.DebugLog;
import com.calldorado.android.R;
import com.calldorado.android.ad.AdBufferItem;
import com.calldorado.android.ad.adaptor.AdViewProvider;
import com.calldorado.android.db.dao.ReEngagementDao;
import com.calldorado.android.ui.CardList.CardAction;
import com.calldorado.android.ui.CardList.CardItem;
import com.calldorado.android.ui.CardList.CardRecyclerAdapter;
import com.calldorado.android.ui.CardViews.CallLogCardManager;
import com.calldorado.android.ui.CardViews.CardCallLogHolder;
import com.calldorado.android.ui.CardViews.CardCallerInfo;
import com.calldorado.android.ui.CardViews.CardNews;
import com.calldorado.android.ui.FollowUpList.FollowUpListAdapter;
import com.calldorado.data.Item;
import com.calldorado.data.Search;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.callerid.TypedName;

/**
 * The after-call screen. PhoneStateHandler starts it when a call ends, with the call's extras and
 * the stored search as JSON; Calldorado.b(Activity) and the badge open it with no call extras.
 * Shows the caller card, the action carousel and the card list.
 */
public class CallerIdActivity extends Activity implements CarouselView.CarousellItemClickListener,
        CardItem.CardListItemListener {
    private static final String TAG = CallerIdActivity.class.getSimpleName();

    /** Callback of a dialog that the after-call screen shows (CallerIdDialogData). */
    public interface DialogCallback {
    }

    /** The ad the after-call screen shows; the debug screens display it. */
    public static AdBufferItem currentAd;

    /** Card types that CardRecyclerAdapter shows only with a view of their own, which this screen builds itself or not at all. */
    private static final List<Integer> SCREEN_BUILT_CARDS = Arrays.asList(410, 480, 420, 400, 351, 500, 360, 490);

    /**
     * Null when there is no "search" extra or its JSON fails to parse; getItemTitle and the name
     * lookup in onCreate check for that.
     */
    private Search search;
    /**
     * Taken from the "phone" extra, or from the search when that extra is absent; may stay null,
     * in which case the call and SMS intents get an empty number.
     */
    private String phoneNumber;
    private boolean isInContacts;
    /**
     * The same list object is given to cardAdapter, so anything added later must be followed by a
     * notify call, as addNewsCardFromDB does.
     */
    private ArrayList<CardItem> cards;
    private CardRecyclerAdapter cardAdapter;
    private ArrayList<CardItem> followUpItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Launches without extras, such as from the badge, get an empty Bundle, so every later
        // getter returns its default instead of throwing.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        DebugLog.debug(TAG, "from = " + extras.getString("from"));

        String json = extras.getString("search");
        if (json != null) {
            try {
                // A parse error is logged and leaves search null rather than stopping the screen.
                search = Search.fromJson(new JSONObject(json));
            } catch (JSONException e) {
                DebugLog.debug(TAG, "bad search json " + e.getMessage());
            }
        }
        phoneNumber = extras.getString("phone");
        // The search is only consulted when the "phone" extra is missing.
        if (phoneNumber == null && search != null) {
            phoneNumber = Search.d(search);
        }
        isInContacts = extras.getBoolean("isInContacts", false);
        // When "isIncoming" is absent, the value is the inverse of "outgoing", which defaults to
        // false. So an intent with outgoing=true and no isIncoming gives false, and one with
        // neither gives true.
        boolean isIncoming = extras.getBoolean("isIncoming", !extras.getBoolean("outgoing", false));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        ViewGroup card = (ViewGroup) getLayoutInflater().inflate(R.layout.cdo_card_caller_info, root, false);
        Item item = search != null ? Search.getFirstItem(search) : null;
        // A missing, null or empty name on the first item falls back to the unknown label.
        String name = item != null && item.getName() != null && !item.getName().isEmpty()
                ? item.getName() : LabelStrings.getInstance(this).unknownLabel;
        new CardCallerInfo(card, this, LabelStrings.getInstance(this).callDescription, name, phoneNumber,
                extras.getBoolean("isBusiness"), CalldoradoApplication.getInstance(this).getCallData().getDurationSec(),
                extras.getBoolean("hasResult"), false, false, search, isIncoming, new CardCallerInfo.AcContentViewListener() {
                    @Override
                    public void onContentClicked() {
                        onCallClick();
                    }
                });
        root.addView(card);

        root.addView(new CarouselView(this, phoneNumber, name, null, true, true, true, true,
                search, isInContacts, this));

        cards = new ArrayList<>();
        // A call-log card is only possible with a number. It is type 300 and is placed first,
        // ahead of the configured cards.
        if (phoneNumber != null) {
            CallLogCardManager callLogCardManager = new CallLogCardManager(this, phoneNumber, false);
            if (callLogCardManager.shouldShowCard()) {
                CardCallLogHolder holder = callLogCardManager.getCard();
                // When the log entry has no name, its number becomes the title; the subtitle is
                // the date and the time joined by one space.
                CardItem callLogCard = new CardItem(holder.getName().isEmpty() ? holder.getNumber() : holder.getName(),
                        holder.formatDate(this) + " " + holder.formatTime(this), 300);
                callLogCard.applyIconForType(this);
                cards.add(callLogCard);
            }
        }
        // A missing "screen_type" reads as 0, so the config's screen for type 0 is used.
        for (CardAction action : CalldoradoApplication.getInstance(this).getClientConfig().getCardScreenGroup()
                .screenForType(extras.getInt("screen_type")).getActions()) {
            int type = action.getActionId();
            // Type 0 and the types in SCREEN_BUILT_CARDS are skipped, because the adapter cannot
            // draw those without a view. For example, a configured 490 is left out here and only
            // appears when addNewsCardFromDB adds it with its view.
            if (type != 0 && !SCREEN_BUILT_CARDS.contains(type)) {
                CardItem configured = new CardItem(action.name, null, type);
                configured.applyIconForType(this);
                configured.setListenerAndPosition(this, CardItem.ItemKind.FIRST);
                cards.add(configured);
            }
        }
        RecyclerView cardList = new RecyclerView(this);
        cardList.setLayoutManager(new LinearLayoutManager(this));
        cardAdapter = new CardRecyclerAdapter(this, cards);
        cardList.setAdapter(cardAdapter);
        String feedUrl = CalldoradoApplication.getInstance(this).getClientConfig().getNewsFeedUrl();
        // An empty feed URL means no news card is built; getNewsFeedUrl must not return null,
        // because isEmpty() is called on it.
        if (!feedUrl.isEmpty()) {
            new CardNews(this, feedUrl, Uri.parse(feedUrl).getHost(), false).initNews();
        }
        // Height 0 with weight 1 on both lists splits the space left under the caller card and
        // carousel equally between them.
        root.addView(cardList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(buildFollowUpList(extras.getInt("screen_type")),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        DebugLog.debug(TAG, "callType=" + extras.getInt("callType") + ", completedCall=" + extras.getBoolean("completedCall")
                + ", hasResult=" + extras.getBoolean("hasResult") + ", isBusiness=" + extras.getBoolean("isBusiness")
                + ", incoming=" + isIncoming + ", screen_type=" + extras.getInt("screen_type"));
    }

    /** Adds the news card once it shows an item from the news cache. */
    public void addNewsCardFromDB(CardNews cardNews) {
        // Type 490 is one of the SCREEN_BUILT_CARDS; it is allowed here because the card gets its
        // own view before it is added.
        CardItem newsCard = new CardItem(null, null, 490);
        newsCard.setView(cardNews);
        cards.add(newsCard);
        cardAdapter.notifyDataSetChanged();
    }

    /** The follow-up list: the configured actions of this screen type, then the stored re-engagement rows. */
    private ListView buildFollowUpList(int screenType) {
        followUpItems = new ArrayList<>();
        for (TypedName action : CalldoradoApplication.getInstance(this).getClientConfig().getFollowUpConfig()
                .screenForType(screenType).getActions()) {
            // Each configured follow-up action's type and name go through CardAction to get the
            // numeric id that onItemClicked switches on.
            followUpItems.add(new CardItem(action.name, null, new CardAction(action.type, action.name).getActionId()));
        }
        // Compared against System.currentTimeMillis(), so the stored start and end dates must be
        // in milliseconds to match.
        Cursor cursor = ReEngagementDao.getInstance(this).queryCurrent(System.currentTimeMillis());
        while (cursor.moveToNext()) {
            // The indexes follow queryCurrent's projection. The url becomes the body text, which
            // onItemClicked opens for type 210 rows.
            CardItem row = new CardItem(cursor.getString(0), cursor.getString(1), 210);
            row.setSubtitle(cursor.getString(2));
            row.setReengagementIcon(this, cursor.getInt(3));
            byte[] image = cursor.getBlob(4);
            if (image != null) {
                row.setHasBanner(true);
                // decodeByteArray returns null for bytes it cannot decode, so the banner flag can
                // be set while the image stays null.
                row.setBannerImage(BitmapFactory.decodeByteArray(image, 0, image.length));
            }
            followUpItems.add(row);
        }
        cursor.close();
        ListView list = new ListView(this);
        list.setAdapter(new FollowUpListAdapter(this, followUpItems, this));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes followUpItems, the same list given to the adapter, so a row
                // maps to the item it shows.
                onItemClicked(followUpItems.get(position));
            }
        });
        return list;
    }

    /** The caller's name of the search's item at this index, or null. */
    public String getItemTitle(int index) {
        // Returns null when there is no search or item list, or when index is at or past the
        // list's size.
        if (search == null || search.getItems() == null || search.getItems().size() <= index) return null;
        return search.getItems().get(index).getName();
    }

    public AdViewProvider getAdViewProvider() {
        // currentAd is static, so every instance of the screen reads the same ad, and it may be
        // null.
        return currentAd != null ? currentAd.getAdViewProvider() : null;
    }

    public boolean isAdInList() {
        return currentAd != null;
    }

    /** A tap on a card or follow-up row: the action its type stands for. */
    @Override
    public void onItemClicked(CardItem item) {
        // 210 and 330 open their body text as a URI; types with no case here do nothing when
        // tapped.
        switch (item.getType()) {
            case 210:
            case 330:
                // A null body skips the tap; a URI that no app handles is caught and logged in
                // open.
                if (item.getBodyText() != null) open(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getBodyText())));
                break;
            case 600:
                onCallClick();
                break;
            case 610:
            case 630:
                onSmsClick();
                break;
            case 350:
            case 620:
                onSaveContactClick();
                break;
            case 640:
                onSettingsClick();
                break;
            case 650:
                onBlockClick(null);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemActionClicked(CardItem item) {
        onItemClicked(item);
    }

    private void open(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            DebugLog.debug(TAG, "no activity for " + intent);
        }
    }

    @Override
    public void onCallClick() {
        // A null number gives a bare "tel:" URI, so the dialer opens with no number filled in.
        open(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + (phoneNumber != null ? phoneNumber : ""))));
    }

    @Override
    public void onBlockClick(View v) {
        Intent intent = new Intent();
        // The activity is named by a string, so it is only resolved at runtime; if it cannot be
        // found, open catches the exception and logs it.
        intent.setClassName(this, "com.calldorado.android.blocking.BlockActivity");
        open(intent);
    }

    @Override
    public void onSmsClick() {
        open(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (phoneNumber != null ? phoneNumber : ""))));
    }

    @Override
    public void onQuickSmsClick() {
        onSmsClick();
    }

    @Override
    public void onSaveContactClick() {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        // Opens the system's new-contact form with the phone field filled in; a null number leaves
        // it empty.
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
        open(intent);
    }

    @Override
    public void onEditContactClick() {
        // ACTION_INSERT_OR_EDIT lets the user add the number to an existing contact or create a
        // new one.
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
        open(intent);
    }

    @Override
    public void onSettingsClick() {
        open(new Intent(this, SettingsActivity.class));
    }
}

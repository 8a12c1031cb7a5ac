/*
 * Robolectric tests of card screen groups built from server JSON. The first test hands a parsed
 * group to the client config, launches the caller-ID activity for a completed call, and checks the
 * one card listed and the intent a tap starts. The second test checks that a parsed group can be
 * written with Java serialization. A recursive search over the window's views finds the card list.
 */
package com.calldorado.android.ui.CardList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.R;
import com.calldorado.android.ui.CallerIdActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CardScreenGroupTest {

    @Test
    public void afterCallShowsTheServersCardsForItsScreenAndATapReachesTheCardsAction() throws Exception {
        // The JSON gives the missed screen one card and the completed screen two cards, abentry
        // and news. The group goes to the client config before any activity is built, so the
        // activity set up below already has it.
        CalldoradoApplication.getInstance(RuntimeEnvironment.getApplication()).getClientConfig().a(CardScreenGroup.fromJson(new JSONObject(
                "{\"caid\":\"c1\",\"screens\":[{\"name\":\"missed\",\"actions\":[{\"type\":\"card\",\"name\":\"car_settings\"}]},"
                        + "{\"name\":\"completed\",\"actions\":[{\"type\":\"card\",\"name\":\"abentry\"},{\"type\":\"card\",\"name\":\"news\"}]}]}")));

        // screen_type 2 is what PhoneStateHandler puts for a completed call
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallerIdActivity.class)
                .putExtra("phone", "+4512345678").putExtra("screen_type", 2);
        // setup() drives the activity through create, start, resume and visible, so the card list
        // exists and has its children when it is searched.
        CallerIdActivity activity = Robolectric.buildActivity(CallerIdActivity.class, intent).setup().get();
        RecyclerView cards = find((ViewGroup) activity.getWindow().getDecorView());

        assertNotNull(cards);
        // The completed screen names two cards, yet the list is expected to hold exactly one item,
        // the abentry card at position 0.
        assertEquals(1, cards.getAdapter().getItemCount());
        View card = cards.getChildAt(0);
        assertEquals("abentry", ((TextView) card.findViewById(R.id.card_listitem_tvheader)).getText().toString());

        // Tapping the abentry card is expected to start a contacts insert intent whose phone extra
        // is the number from the launch intent.
        card.performClick();
        Intent save = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, save.getAction());
        assertEquals("+4512345678", save.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void aGroupWithActionsCanBeSerialized() throws Exception {
        CardScreenGroup group = CardScreenGroup.fromJson(new JSONObject(
                "{\"caid\":\"c1\",\"screens\":[{\"name\":\"completed\",\"actions\":[{\"type\":\"card\",\"name\":\"news\"}]}]}"));
        // writeObject throws NotSerializableException if anything reachable from the group, its
        // actions included, is not Serializable, so the test passes only when nothing is thrown.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(group);
    }

    /**
     * Depth-first search in child order that returns the first RecyclerView, or null when there is
     * none. When a nested group holds a match, that subtree is searched a second time to return
     * it, which gives the same view.
     */
    private static RecyclerView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof RecyclerView) return (RecyclerView) child;
            if (child instanceof ViewGroup && find((ViewGroup) child) != null) return find((ViewGroup) child);
        }
        return null;
    }
}

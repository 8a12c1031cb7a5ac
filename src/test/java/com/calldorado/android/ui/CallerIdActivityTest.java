/*
 * Opens CallerIdActivity as an after-call screen for a searched number. It checks the shown name
 * and number, the action carousel, the two dial-back paths, and the rebuilding of the carousel.
 * The search result is built in memory with one item holding one phone. It is passed as JSON in
 * the search extra, together with the number and the completed-call and incoming flags.
 */
package com.calldorado.android.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.calldorado.android.R;
import com.calldorado.data.Item;
import com.calldorado.data.Phone;
import com.calldorado.data.Search;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CallerIdActivityTest {

    @Test
    public void afterCallShowsTheSearchedNameAndTheConfiguredActions() {
        Phone phone = new Phone();
        phone.setNumber("+4512345678");
        Item item = new Item();
        item.setName("Jane Tester");
        item.setPhones(new ArrayList<>(Collections.singletonList(phone)));
        Search search = new Search();
        search.setItems(new ArrayList<>(Collections.singletonList(item)));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallerIdActivity.class)
                .putExtra("search", Search.toJson(search).toString())
                .putExtra("phone", "+4512345678")
                .putExtra("completedCall", true)
                .putExtra("isIncoming", true);
        CallerIdActivity activity = Robolectric.buildActivity(CallerIdActivity.class, intent).setup().get();

        assertEquals("Jane Tester", ((TextView) activity.findViewById(R.id.contact_name_mini)).getText().toString());
        assertEquals("+4512345678", ((TextView) activity.findViewById(R.id.phonenumber)).getText().toString());

        // Default options without SEND_SMS: phone, message, contact, remind, share, settings
        android.widget.LinearLayout carousel = (android.widget.LinearLayout) activity.findViewById(R.id.carousel_container);
        assertEquals(6, carousel.getChildCount());

        // The first action, call, dials the caller back
        ((android.view.ViewGroup) carousel.getChildAt(0).findViewById(R.id.carousel_item)).getChildAt(0).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI is tel: followed by the number exactly as given, with the plus sign kept.
        assertEquals("tel:+4512345678", dial.getDataString());

        // The caller card's call icon dials back too
        activity.findViewById(R.id.phone_icon_mini).performClick();
        assertEquals("tel:+4512345678", shadowOf(activity).getNextStartedActivity().getDataString());

        // Populating again builds the carousel anew in place of the first one
        CarouselView carouselView = (CarouselView) carousel.getParent();
        carouselView.populate(0);
        // A single child after populate(0) shows that the old carousel was replaced, not added to.
        assertEquals(1, carouselView.getChildCount());
        // The old LinearLayout reference is stale after populate, so the container is looked up
        // again.
        carousel = (android.widget.LinearLayout) carouselView.findViewById(R.id.carousel_container);
        assertEquals(6, carousel.getChildCount());
    }
}

/*
 * Tests the after-call follow-up list. A follow-up config with one action for missed calls and one
 * for completed calls goes to the client config, and the re-engagement rows are cleared and one
 * new row is built. A completed-call caller-ID activity is then launched. The list is expected to
 * show the callback action and then the re-engagement row; tapping the first dials the caller and
 * tapping the second opens the row's URL.
 */
package com.calldorado.android.ui.FollowUpList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.db.dao.ReEngagementDao;
import com.calldorado.android.ui.CallerIdActivity;
import com.calldorado.android.ui.views.reengagement.ReEngagement;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.callerid.FollowUpConfig;

@RunWith(RobolectricTestRunner.class)
public class FollowUpListAdapterTest {

    @Test
    public void afterCallListsTheScreensFollowUpActionsAndTheStoredReEngagementRows() throws Exception {
        // Only car_callback, under the completed screen, is expected in the list; car_sendsms
        // belongs to the missed screen.
        CalldoradoApplication.getInstance(RuntimeEnvironment.getApplication()).getClientConfig().a(FollowUpConfig.fromJson(new JSONObject(
                "{\"fuid\":\"f1\",\"screens\":[{\"name\":\"missed\",\"actions\":[{\"type\":\"action\",\"name\":\"car_sendsms\"}]},"
                        + "{\"name\":\"completed\",\"actions\":[{\"type\":\"action\",\"name\":\"car_callback\"}]}]}")));
        // Deleting every stored row first means the count of 2 below holds only the row built
        // next.
        ReEngagementDao.getInstance(RuntimeEnvironment.getApplication()).deleteAll();
        // build with the application is expected to store the row, since the list later shows it.
        new ReEngagement.ReEngagementBuilder("Rate us").setUrl("http://127.0.0.1/rate").setImageId(8)
                .build(RuntimeEnvironment.getApplication());

        // screen_type 2 is what PhoneStateHandler puts for a completed call
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallerIdActivity.class)
                .putExtra("phone", "+4512345678").putExtra("screen_type", 2);
        CallerIdActivity activity = Robolectric.buildActivity(CallerIdActivity.class, intent).setup().get();
        ListView list = find((ViewGroup) activity.getWindow().getDecorView());

        // 2 = one follow-up action for the completed screen + one re-engagement row.
        assertEquals(2, list.getAdapter().getCount());
        // A null convertView makes the adapter produce a new row view; its text and click are
        // checked below.
        View callBack = list.getAdapter().getView(0, null, list);
        assertEquals("car_callback", textOf(callBack));
        View reEngagement = list.getAdapter().getView(1, null, list);
        assertEquals("Rate us", textOf(reEngagement));

        // The row view itself is clicked, and a tel: URI with the launch number is expected.
        callBack.performClick();
        assertEquals("tel:+4512345678", shadowOf(activity).getNextStartedActivity().getDataString());
        // performItemClick goes through the ListView's item click listener with position 1 and id
        // 1, rather than a click on the row view.
        list.performItemClick(reEngagement, 1, 1);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://127.0.0.1/rate", open.getDataString());
    }

    /**
     * Depth-first search returning the first ListView in child order, or null; a matching subtree
     * is searched a second time to return it.
     */
    public static ListView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ListView) return (ListView) child;
            if (child instanceof ViewGroup && find((ViewGroup) child) != null) return find((ViewGroup) child);
        }
        return null;
    }

    /**
     * Returns the first non-empty text in depth-first order, or null. SvgFontView is a TextView,
     * but its text is passed over.
     */
    private static String textOf(View view) {
        if (view instanceof TextView && !(view instanceof com.calldorado.android.ui.views.SvgFontView)) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = textOf(((ViewGroup) view).getChildAt(i));
                if (text != null && !text.isEmpty()) return text;
            }
        }
        return null;
    }
}

/*
 * Tests the after-call news card against a local test server. After the server's config is
 * fetched, each new caller-ID activity is expected to show the next news item, wrapping to the
 * first after the last. Tapping an item is expected to open its URL and add a floating badge
 * window. AsyncTasks run on the calling thread and the main looper is idled, so loading finishes
 * before the checks. The second test clears NewsDbHelper's static instance first, so it starts
 * from an empty cache.
 */
package com.calldorado.android.ui.CardViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.callerid.TestReplies;

import com.calldorado.android.R;
import com.calldorado.android.search_dialog.BadgeOverlay;
import com.calldorado.android.search_dialog.BadgeView;
import com.calldorado.android.ui.CallerIdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;

import server.CallerIdServer;

@RunWith(RobolectricTestRunner.class)
public class CardNewsTest {

    /**
     * Measures and lays out the decor view at exactly 1080x1920 before the lookup, so the card's
     * views have been laid out. Returns null when no news header is in the tree.
     */
    private static TextView shownHeader(CallerIdActivity screen) {
        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        return (TextView) screen.findViewById(R.id.header_view);
    }

    @Test
    public void theServersFeedFillsTheAfterCallNewsCardItemByItemAndATapOpensTheItem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Runnable::run makes paused AsyncTasks do their background work synchronously on the
        // thread that executes them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port; server.url() later gives the address that was
        // chosen.
        CallerIdServer server = CallerIdServer.start(0);
        try {
            TestReplies.fetchConfig(app, server);

            CallerIdActivity first = Robolectric.buildActivity(CallerIdActivity.class).setup().get();
            // Idling runs the tasks posted to the main looper, so the first screen's header has
            // its text before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Harbour bridge opens", shownHeader(first).getText().toString());

            // A second after-call screen is expected to show the next item, so the shown item
            // advances by one with each screen built.
            CallerIdActivity next = Robolectric.buildActivity(CallerIdActivity.class).setup().get();
            TextView header = shownHeader(next);
            assertEquals("Bakeries extend hours", header.getText().toString());

            // Opening the item shows it in the browser and the floating badge over it
            ShadowSettings.setCanDrawOverlays(true);
            ((View) header.getParent().getParent()).performClick();
            // The started browser intent is expected to carry the test server's address with the
            // path /news/1.
            assertEquals(server.url() + "/news/1", shadowOf(next).getNextStartedActivity().getDataString());
            boolean badgeShown = false;
            // The shadow window manager lists the views added through it; at least one of them
            // must be a BadgeView.
            for (View view : ((ShadowWindowManagerImpl) Shadow.extract(next.getWindowManager())).getViews()) {
                badgeShown |= view instanceof BadgeView;
            }
            assertTrue(badgeShown);
            // The finally block only stops the server, so this hide is reached only when every
            // assert before it passed.
            BadgeOverlay.hide();
        } finally {
            // Stopping in finally frees the server even when an assert fails.
            server.stop();
        }
    }

    /** NewsDbHelper keeps the database of the first application it gets; each test has a new application. */
    private static void freshNewsCache() throws Exception {
        // Setting the static field to null through reflection makes the next use build a new
        // helper. It has to run before any activity of the test is built.
        Field instance = NewsDbHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void afterTheLastCachedItemTheNextAfterCallScreenShowsTheFirstItemAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        freshNewsCache();
        CallerIdServer server = CallerIdServer.start(0);
        try {
            TestReplies.fetchConfig(app, server);
            // This first screen is built and never checked. With the looper idled, the next three
            // screens are expected to show the second and third items and then wrap to the first.
            Robolectric.buildActivity(CallerIdActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Bakeries extend hours", shownHeader(Robolectric.buildActivity(CallerIdActivity.class).setup().get()).getText().toString());
            assertEquals("Ferry timetable changes", shownHeader(Robolectric.buildActivity(CallerIdActivity.class).setup().get()).getText().toString());

            TextView header = shownHeader(Robolectric.buildActivity(CallerIdActivity.class).setup().get());
            // shownHeader returns null when no news card is present; this gives a readable failure
            // instead of a NullPointerException on getText.
            assertNotNull("no news card on the fourth after-call screen", header);
            assertEquals("Harbour bridge opens", header.getText().toString());
        } finally {
            server.stop();
        }
    }
}

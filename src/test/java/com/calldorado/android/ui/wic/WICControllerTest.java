/*
 * Tests the caller-ID overlay controller directly, calling it the way the phone-state handler
 * would, with no broadcasts. setUp puts the shadow telephony into the ringing state, grants
 * overlay permission, sets a number and shows the overlay, so each test starts with one window in
 * the shadow window manager. Tests then feed in a search reply or a status line, touch the layout,
 * or advance the looper clock. Each one then reads back the shown texts or the window count.
 */
package com.calldorado.android.ui.wic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.data.Address;
import com.calldorado.data.Item;
import com.calldorado.data.Phone;
import com.calldorado.data.Search;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

/** The caller-ID overlay, with its caller header, driven as PhoneStateHandler drives it through app.getWic(). */
@RunWith(RobolectricTestRunner.class)
public class WICControllerTest {

    private Context context;
    /**
     * Obtained from the SDK's application object, so it is the same controller instance the rest
     * of the SDK reaches through getWic.
     */
    private WICController wic;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        // The call state is ringing before show, as it would be during an incoming call.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING);
        wic = CalldoradoApplication.getInstance(context).getWic();
        wic.setPhoneNumber("+4930123456");
        wic.show(context, false, 0, false);
        // Idling runs whatever show posts, so the window exists by the time a test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * After setUp the list holds one top-level view per overlay, which the tests use as an
     * open-overlay count.
     */
    private List<View> windows() {
        ShadowWindowManagerImpl wm = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    /**
     * Collects the text of each shown TextView under v into out, and returns out so a call can
     * feed an assertion directly.
     */
    private static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView && v.isShown()) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    /**
     * A one-item reply with a phone and an address is rendered into the existing window, and
     * destroy then removes that window.
     */
    @Test
    public void replyFillsTheOverlayAndHideRemovesIt() {
        assertEquals(1, windows().size());

        Search search = new Search();
        Item item = new Item();
        item.setId("0");
        item.setName("Demo Pizza");
        item.setType("business");
        Phone phone = new Phone();
        phone.setNumber("+4930123456");
        List<Phone> phones = new ArrayList<>();
        phones.add(phone);
        item.setPhones(phones);
        Address address = new Address();
        address.setCity("Berlin");
        address.setCountry("Germany");
        List<Address> addresses = new ArrayList<>();
        addresses.add(address);
        item.setAddresses(addresses);
        List<Item> items = new ArrayList<>();
        items.add(item);
        search.setItems(items);
        // setReply stores the reply and showContainer renders it; the texts are read only after
        // both.
        wic.setReply(search);
        wic.showContainer();

        List<String> shown = texts(windows().get(0), new ArrayList<String>());
        assertTrue(shown.toString(), shown.contains("Demo Pizza"));
        // The number was set with no spaces; the overlay shows it grouped, so this checks
        // formatting and not just the raw value.
        assertTrue(shown.toString(), shown.contains("+49 30 123456"));
        assertTrue(shown.toString(), shown.contains("Berlin, Germany"));

        // The removal is posted, so the looper has to run before the window count drops to zero.
        wic.destroy(false, "test");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, windows().size());
    }

    @Test
    public void unknownNumberShowsStatusAndHidesAfterTheDelay() {
        // A status with no reply; after ten seconds of looper time the overlay has removed itself
        // with no destroy call.
        wic.setStatus2("Unknown number", "+4930999");
        List<String> shown = texts(windows().get(0), new ArrayList<String>());
        assertTrue(shown.toString(), shown.contains("Unknown number"));
        assertTrue(shown.toString(), shown.contains("+4930999"));

        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        assertEquals(0, windows().size());
    }

    @Test
    public void flingRemovesTheOverlay() {
        // The first child of the window is the layout that takes touches. Its global-layout
        // callback is fired by hand before touching, as a real layout pass would.
        View layout = ((ViewGroup) windows().get(0)).getChildAt(0);
        layout.getViewTreeObserver().dispatchOnGlobalLayout();
        // A horizontal swipe from x 10 to x 600 within 20 ms, fast enough to count as a fling that
        // removes the window.
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 300, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 600, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, windows().size());
    }

    @Test
    public void tapFoldsTheCompactOverlayToItsMinimizedHeaderAndBack() {
        // The overlay from setUp is removed and wicType "a" is stored before showing again, which
        // gives the compact layout this test folds.
        wic.destroy(false, "test");
        shadowOf(Looper.getMainLooper()).idle();
        context.getSharedPreferences(ClientConfig.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("wicType", "a").commit();
        wic.show(context, false, 0, false);
        wic.setStatus2("Unknown number", "+4930999");
        View layout = ((ViewGroup) windows().get(0)).getChildAt(0);
        layout.getViewTreeObserver().dispatchOnGlobalLayout();

        // The first tap folds the overlay so the status line is no longer shown; the second tap
        // unfolds it again.
        tap(layout);
        assertFalse(texts(windows().get(0), new ArrayList<String>()).contains("Unknown number"));
        tap(layout);
        assertTrue(texts(windows().get(0), new ArrayList<String>()).contains("Unknown number"));
    }

    /**
     * Down and up at the same point, 50 ms apart, so it counts as a tap rather than a drag. 500 ms
     * of looper time lets delayed folding finish.
     */
    private static void tap(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    /**
     * A reply item with no phones and no addresses must still put its name on screen.
     */
    @Test
    public void aReplyWhoseItemHasNoPhoneStillNamesTheCaller() {
        Search search = new Search();
        Item item = new Item();
        item.setId("0");
        item.setName("Demo Pizza");
        item.setType("business");
        List<Item> items = new ArrayList<>();
        items.add(item);
        search.setItems(items);
        wic.setReply(search);
        wic.showContainer();

        List<String> shown = texts(windows().get(0), new ArrayList<String>());
        assertTrue(shown.toString(), shown.contains("Demo Pizza"));
    }
}

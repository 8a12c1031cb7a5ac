/*
 * Drives the caller-ID overlay end to end under Robolectric. It sends phone-state broadcasts the
 * way the system sends them, then reads every shown view that the shadow window manager holds. The
 * phoneState helper sets the shadow telephony call state, broadcasts, and drains the main looper
 * so the receiver's posted work runs. runServerRequests replays each queued start of the
 * communication service against a local test server and waits for the reply broadcast. The first
 * test runs the host app's opt-in flow before any call, so that a config fetch assigns a real GUID
 * first.
 */
package com.calldorado.android.ui.wic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import app.callerid.CallLogHelper;
import app.callerid.TestReplies;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.R;
import com.calldorado.android.service.CalldoradoCommunicationService;
import com.calldorado.android.ui.CallerIdActivity;
import com.calldorado.data.Search;
import com.calldorado.permissions.CardScreenGroup;
import com.calldorado.permissions.DynamicOptIn;
import com.calldorado.permissions.EEALoadingActivity;
import com.calldorado.util.PermissionUtil;
import com.quaneto.callrecorder.MainActivity;
import com.quaneto.callrecorder.TestRecordings;
import com.quaneto.callrecorder.service.RecordService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.CallerIdServer;

/** The overlay as phone-state broadcasts, sent as the system sends them, bring it up through PhoneStateHandler. */
@RunWith(RobolectricTestRunner.class)
public class OverlayFromPhoneStateTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read in setUp from the SDK's application object; tests both change it and assert on it.
     */
    private ClientConfig config;

    /** CallLogHelper keeps the first context it gets; each test has a new application. */
    @Before
    @After
    public void forgetCallLogHelper() throws Exception {
        // Runs both before and after each test, so a test that fails midway still leaves the
        // static field null for whatever runs next.
        Field instance = CallLogHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Before
    public void setUp() {
        // Grants the draw-over-other-apps permission before any broadcast arrives; every window
        // lookup below depends on the overlay being added.
        ShadowSettings.setCanDrawOverlays(true);
        config = CalldoradoApplication.get(app).getClientConfig();
    }

    private void ringing(String number) {
        phoneState(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, number);
    }

    private void phoneState(int state, String extraState, String number) {
        // The shadow call state is set first, so code that reads getCallState while handling the
        // broadcast sees the same state as the intent's extra.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, extraState)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // The broadcast is delivered through the paused main looper; idle runs the receiver and
        // whatever it posts with no delay, while delayed work still needs idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs each request the SDK handed to the communication service against the stand-in, and waits for its reply. */
    private void runServerRequests() throws Exception {
        // Pulls started services in order until the queue is empty; starts of other services are
        // consumed and skipped.
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            if (!CalldoradoCommunicationService.class.getName().equals(start.getComponent().getClassName())) continue;
            // Counts the broadcasts so far, so the wait below can detect the service's reply as
            // one more broadcast.
            int replies = shadowOf(app).getBroadcastIntents().size();
            // create followed by startCommand runs onCreate and onStartCommand with the captured
            // intent, as if the system had started the service.
            Robolectric.buildService(CalldoradoCommunicationService.class, start).create().startCommand(0, 1);
            // The request is answered off this thread, so this polls up to 500 times at 10 ms,
            // about five seconds, for a new broadcast. On timeout it carries on, and the later
            // assertions fail instead.
            for (int i = 0; shadowOf(app).getBroadcastIntents().size() == replies && i < 500; i++) Thread.sleep(10);
            // Idling delivers the reply broadcast and anything the SDK posts while handling it.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Covers the path from first launch: opt-in accepted, config fetched from the local server, an
     * incoming call looked up and named in the overlay, then the after-call screen opened once the
     * call ends.
     */
    @Test
    public void aFreshInstallFetchesItsConfigThenAKnownCallerIsNamedInTheOverlayAndOnTheAfterCallScreen() throws Exception {
        // Port 0 lets the server pick a free port. Its URL replaces the SDK's static server URL,
        // which the finally block restores for later tests.
        CallerIdServer server = CallerIdServer.start(0);
        String defaultUrl = CalldoradoApplication.serverUrl;
        CalldoradoApplication.serverUrl = server.url();
        try {
            TestRecordings.device();
            // Every permission the SDK asks for is granted up front, so no permission prompt
            // interrupts the chain of screens.
            shadowOf(app).grantPermissions(PermissionUtil.PERMISSIONS);
            MainActivity main = TestRecordings.openMain();
            // Each opt-in screen is built from the intent its predecessor started: main activity,
            // then loading screen, then opt-in.
            EEALoadingActivity loading = Robolectric.buildActivity(EEALoadingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
            DynamicOptIn optIn = Robolectric.buildActivity(DynamicOptIn.class, shadowOf(loading).getNextStartedActivity()).setup().get();
            ((CardScreenGroup) shadowOf((android.webkit.WebView) optIn.findViewById(R.id.activity_dynamic_optin_wv)).getJavascriptInterface("Android")).accept();
            // Before the queued requests run, the GUID is "0". Afterwards it is 36 characters long
            // and the start date has moved off Long.MAX_VALUE.
            assertEquals("0", config.getGuid());
            runServerRequests();
            assertNotEquals(Long.MAX_VALUE, config.getStartDate().getTime());
            assertEquals(36, config.getGuid().length());
            Thread.sleep(5);

            // The ringing broadcast makes the SDK queue a lookup request, which runServerRequests
            // answers from the local server.
            ringing("+4533123456");
            runServerRequests();
            // The name arrives asynchronously, so this polls up to 500 rounds, advancing the
            // looper clock 10 ms each round, until the expected caller name is shown.
            for (int i = 0; !overlayTexts().contains("Nordhavn Pizzeria") && i < 500; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
            assertTrue(overlayTexts().toString(), overlayTexts().contains("Nordhavn Pizzeria"));
            assertEquals("Nordhavn Pizzeria", Search.e(config.getPrimarySearch()));

            // Answering and then hanging up moves the call through off-hook to idle, the order a
            // real incoming call takes. Five seconds of looper time let the overlay's removal and
            // the after-call launch run.
            phoneState(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK, "+4533123456");
            phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, "+4533123456");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertFalse(overlayTexts().toString(), overlayTexts().contains("Nordhavn Pizzeria"));
            Intent afterCall;
            // Other activities started along the way are skipped until the after-call screen's
            // intent comes up.
            do {
                afterCall = shadowOf(app).getNextStartedActivity();
            } while (!CallerIdActivity.class.getName().equals(afterCall.getComponent().getClassName()));
            // The screen is built from the very intent the SDK started, so it shows the name the
            // SDK passed along with it.
            CallerIdActivity screen = Robolectric.buildActivity(CallerIdActivity.class, afterCall).setup().get();
            assertEquals("Nordhavn Pizzeria", ((TextView) screen.findViewById(R.id.contact_name_mini)).getText().toString());
        } finally {
            CalldoradoApplication.serverUrl = defaultUrl;
            server.stop();
        }
    }

    private List<View> overlayViews() {
        // Walks every window the shadow window manager holds, so the overlay's views are found
        // without knowing its layout.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<View> out = new ArrayList<>();
        for (View window : wm.getViews()) views(window, out);
        return out;
    }

    private static void views(View v, List<View> out) {
        // isShown is false when the view or any ancestor is hidden, so folded or hidden parts of
        // the overlay are left out; their children are still walked but cannot pass either.
        if (v.isShown()) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private List<String> overlayTexts() {
        List<String> out = new ArrayList<>();
        // Only TextViews contribute, in depth-first order; the assertions check membership, not
        // order.
        for (View v : overlayViews()) if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        return out;
    }

    /**
     * With demo mode on, a ringing call shows a fixed result, with a name and a "city, country"
     * line, without any server running.
     */
    @Test
    public void demoModeShowsTheFixedDemoResult() {
        TestReplies.activate(app);
        config.setDemoMode(true);
        ringing("+4930555666");
        // 1600 ms of looper time lets the delayed result appear, since no lookup reply is awaited
        // here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        List<String> shown = overlayTexts();
        assertTrue(shown.toString(), shown.contains("Demo Pizza"));
        assertTrue(shown.toString(), shown.contains("Berlin, Germany"));
    }

    /**
     * Turning on the record feature through two preference files gives the overlay an image
     * button; clicking it must start RecordService for the ringing number.
     */
    @Test
    public void hostRecordButtonInTheOverlayRecordsTheRingingNumber() {
        TestReplies.activate(app);
        // Both writes use commit, so they are stored before the ringing broadcast is handled.
        app.getSharedPreferences("feature_config", Context.MODE_PRIVATE).edit().putInt("type", 3).commit();
        app.getSharedPreferences("ListenEnabled", Context.MODE_PRIVATE).edit()
                .putBoolean("silentMode", true).putBoolean("cdoCallRecordFeature", true).commit();
        ringing("+4930555666");
        ImageButton button = null;
        // Takes the last ImageButton in traversal order; the assertion message lists the overlay
        // texts in case none is found.
        for (View v : overlayViews()) if (v instanceof ImageButton) button = (ImageButton) v;
        assertNotNull(overlayTexts().toString(), button);

        button.performClick();
        Intent start;
        do {
            start = shadowOf(app).getNextStartedService();
        } while (start != null && !RecordService.class.getName().equals(start.getComponent().getClassName()));
        assertNotNull(start);
        // getIntExtra returns 0 when the extra is absent, so the check also proves that
        // commandType was set.
        assertEquals(1, start.getIntExtra("commandType", 0));
        assertEquals("+4930555666", start.getStringExtra("phoneNumber"));
    }
}

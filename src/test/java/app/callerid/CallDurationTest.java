/*
 * Robolectric tests of how the end of an outgoing call is handled, driven by broadcasting the
 * outgoing-call and phone-state intents. TestCallLog supplies a fake call log and
 * TestReplies.activate prepares the app. The tests poll with short sleeps because the log read
 * completes off the main thread. One checks that the duration comes from the row written after the
 * call ends. The other checks that an END_CALL_INTENT service start follows when the newest row
 * has no number.
 */
package app.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.calldorado.android.CalldoradoApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class CallDurationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast to its receivers before send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void sendState(String state) {
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    @Test
    public void anOutgoingCallThatEndsTakesItsDurationFromItsLogRowOnceWritten() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        TestCallLog log = TestCallLog.install();
        TestReplies.activate(app);
        CallEvent call = CalldoradoApplication.get(app).getCallEvent();
        // An hour-old row for the same number must not be taken as the just-ended call's row.
        log.add("5551234", System.currentTimeMillis() - 3600000, 10);

        send(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5551234"));
        long dialled = System.currentTimeMillis();
        sendState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        sendState(TelephonyManager.EXTRA_STATE_IDLE);
        // The system writes the call's row a moment after the call ends; the read retries until then.
        Thread.sleep(300);
        // Stamped half a second after dialling, so it belongs to this call; 42 s is the duration
        // the read must report.
        log.add("5551234", dialled + 500, 42);

        // Polls up to 300 times at 10 ms, about 3 s, before asserting.
        for (int wait = 0; wait < 300 && call.getDurationSec() != 42; wait++) Thread.sleep(10);
        assertEquals(42, call.getDurationSec());
        assertTrue(call.isCurrentCallCompleted());
    }

    @Test
    public void anOutgoingCallEndsAndRequestsTheAfterCallAdWhenTheNewestLogRowIsFromAHiddenNumber() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        TestCallLog log = TestCallLog.install();
        TestReplies.activate(app);
        // The only row has a null number, as a hidden caller's row does.
        log.add(null, System.currentTimeMillis() - 3600000, 10);

        send(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5551234"));
        sendState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        sendState(TelephonyManager.EXTRA_STATE_IDLE);

        // The end of the call waits for the log read, which reports back to the main thread.
        List<String> adRequests = new ArrayList<>();
        for (int wait = 0; !adRequests.contains("END_CALL_INTENT") && wait < 300; wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            // Drains every queued service start so none is missed between polls.
            for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) adRequests.add(start.getAction());
        }
        assertTrue(adRequests.toString(), adRequests.contains("END_CALL_INTENT"));
    }
}

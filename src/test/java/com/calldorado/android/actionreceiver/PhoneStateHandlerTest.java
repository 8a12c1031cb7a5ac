/*
 * Sends phone-state broadcasts as the system sends them and checks how the shared CallEvent and
 * the event database follow them. sendState adds the incoming number only when one is given, and
 * it idles the main looper so the handler has run before the asserts. The first test walks an
 * answered call through ringing, off-hook and idle. The second test rings from a hidden number,
 * goes idle and reads the services the missed call started.
 */
package com.calldorado.android.actionreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.TelephonyManager;

import app.callerid.CallEvent;
import app.callerid.TestReplies;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.db.dao.EventDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;


/** Phone-state broadcasts, sent as the system sends them, reach PhoneStateHandler through ActionReceiver. */
@RunWith(RobolectricTestRunner.class)
public class PhoneStateHandlerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void sendState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        // A null number leaves the extra out entirely rather than storing a null value.
        if (number != null) intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void answeredLongCallUpdatesTheCallEventAndLogsOneEventRow() throws InterruptedException {
        ClientConfig config = CalldoradoApplication.get(app).getClientConfig();
        TestReplies.activate(app);
        // commit writes the 1-second maximum synchronously before the first broadcast, and the
        // call below lasts over 2 s, above that maximum.
        app.getSharedPreferences(ClientConfig.PREFS_NAME, Context.MODE_PRIVATE).edit().putLong("maxCallDurationSec", 1).commit();
        CallEvent callEvent = CalldoradoApplication.get(app).getCallEvent();

        sendState(TelephonyManager.EXTRA_STATE_RINGING, "+4520304050");
        // Ringing is expected to set the state, the number and the incoming direction.
        assertEquals(TelephonyManager.CALL_STATE_RINGING, callEvent.getState());
        assertEquals("+4520304050", callEvent.getPhoneNumber());
        assertTrue(callEvent.isIncoming());

        sendState(TelephonyManager.EXTRA_STATE_OFFHOOK, "+4520304050");
        assertEquals(TelephonyManager.CALL_STATE_OFFHOOK, callEvent.getState());
        Thread.sleep(2100); // the handler measures the call on the wall clock

        sendState(TelephonyManager.EXTRA_STATE_IDLE, "+4520304050");
        assertEquals(TelephonyManager.CALL_STATE_IDLE, callEvent.getState());
        assertTrue(callEvent.isCurrentCallCompleted());
        // The call went off-hook and ended more than 2100 ms later, so its duration is at least 2
        // s.
        assertTrue(callEvent.getDurationSec() >= 2);

        Cursor rows = EventDatabase.getInstance(app).getReadableDatabase()
                .query(EventDatabase.TABLE, new String[]{"category", "type", "phone_number"}, null, null, null, null, null);
        // The whole call is expected to produce one event row with category UNKNOWN, type
        // PHONECALL and the caller's number.
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals("UNKNOWN", rows.getString(0));
        assertEquals("PHONECALL", rows.getString(1));
        assertEquals("+4520304050", rows.getString(2));
        rows.close();
        assertFalse(callEvent.isBlocked());
    }

    @Test
    public void aMissedCallFromAHiddenNumberEndsAndRequestsTheAfterCallAd() {
        TestReplies.activate(app);
        CallEvent callEvent = CalldoradoApplication.get(app).getCallEvent();

        sendState(TelephonyManager.EXTRA_STATE_RINGING, null);
        sendState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(TelephonyManager.CALL_STATE_IDLE, callEvent.getState());

        List<String> adRequests = new ArrayList<>();
        // Every recorded service start is drained and its action kept, so the check does not
        // depend on the order of the starts.
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) adRequests.add(start.getAction());
        assertTrue(adRequests.toString(), adRequests.contains("END_CALL_INTENT"));
    }
}

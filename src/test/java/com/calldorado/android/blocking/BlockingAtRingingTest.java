/*
 * Sends ringing and idle broadcasts and checks which callers are hung up, muted or let through,
 * judged by the call event's flags and the ring-stream volume. Each test starts with all settings
 * off, a ring volume of 5 and one stored exact entry. A ringer reading of 0 means muted, and a
 * return to 5 on idle means the volume was restored.
 */
package com.calldorado.android.blocking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import app.callerid.CallBlocker;
import app.callerid.CallEvent;
import app.callerid.TestReplies;
import app.callerid.CallLogHelper;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.db.dao.EventDatabase;
import com.calldorado.data.Setting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Phone-state broadcasts reach PhoneStateHandler, which checks a ringing call with BlockingHelper
 * (CallBlocker for the maker's own caller-ID apps). The caller-ID screens are off, so the handler
 * only blocks.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockingAtRingingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These fields are read when each test instance is created, so every test works on its own
     * application's config, call event and audio manager.
     */
    private final ClientConfig config = CalldoradoApplication.getInstance(app).getClientConfig();
    private final CallEvent call = CalldoradoApplication.getInstance(app).getCallEvent();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    /** CallLogHelper and EventDatabase keep the first context they get; each test has a new application. */
    @Before
    @After
    public void forgetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{CallLogHelper.class, EventDatabase.class}) {
            // Sets each class's static field named instance to null. getDeclaredField throws if a
            // class lacks that field.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Before
    public void setUp() {
        TestReplies.activate(app);
        config.setSetting(new Setting(false, false, false, false, false, false, false, false, false, false, false));
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // This is a type 4 entry under code 1. The incoming +1 202-555-0123 matches it once the
        // punctuation is dropped, and +12025550199 does not.
        new BlockDbHandler(app).insertBlock(new BlockObject("1", "2025550123", 4, null));
    }

    private void phoneState(String state, String number) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // Idling runs the receivers, and whatever they post, before the test checks state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int ringer() {
        return audio.getStreamVolume(AudioManager.STREAM_RING);
    }

    @Test
    public void blocked_hidden_and_foreign_callers_are_hung_up_or_muted_as_set_others_ring_through() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+12025550199");
        assertFalse(call.isBlocked() || call.isCallMuted());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+1 202-555-0123");
        assertTrue(call.isBlocked());
        // With the default block type, the call is flagged blocked and the ringer is left at 5.
        assertEquals(5, ringer());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

        config.setBlockType("Mute");
        config.setBlockHiddenNumbers(true);
        config.setBlockInternationalNumbers(true);
        // A null number counts as hidden, and +4512345678 counts as international. With Mute set,
        // each call is muted instead of flagged blocked, and IDLE brings the ringer back to 5.
        String[] callers = {null, "+4512345678"};
        for (String caller : callers) {
            phoneState(TelephonyManager.EXTRA_STATE_RINGING, caller);
            assertFalse(call.isBlocked());
            assertEquals(0, ringer());
            phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
            assertEquals(5, ringer());
        }
    }

    @Test
    public void callBlocker_mutes_a_number_matching_two_rules_once_so_the_ringer_comes_back() {
        config.setBlockType("Mute");
        config.setBlockInternationalNumbers(true);
        new BlockDbHandler(app).insertBlock(new BlockObject("45", "12345678", 4, null));
        // The call event is set up as ringing with this number before CallBlocker is called
        // directly, bypassing the broadcast.
        call.setPhoneNumber("+4512345678");
        call.setState(TelephonyManager.CALL_STATE_RINGING);
        call.setRinging(true);

        // +4512345678 matches both the international rule and the exact entry just stored. The
        // ringer must still come back to 5 after IDLE.
        CallBlocker.blockCall(app, call, "+4512345678");
        assertEquals(0, ringer());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(5, ringer());
    }
}

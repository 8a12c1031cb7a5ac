/*
 * Follows the PIN lock through its screens. Without a PIN the landing activity opens at once. A
 * PIN entered in the reset dialog, reached from the settings password category, is stored in
 * shared preferences. After that the launcher path finishes MainActivity2 and routes through
 * ActivityPassword, which opens MainActivity2 again only when the stored digits are typed.
 */
package com.quaneto.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    /**
     * Clicks the digit views in order, as a user taps the keypad.
     */
    private static void type(ActivityPassword screen, int... keys) {
        for (int key : keys) {
            screen.findViewById(key).performClick();
        }
    }

    @Test
    public void aPinSetThroughTheResetDialogLocksTheAppUntilItIsTyped() {
        Context app = TestRecordings.device();
        // The package's launch intent makes MainActivity2 start as it would from the launcher.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity2 open = Robolectric.buildActivity(MainActivity2.class, launcher).setup().get();
        assertFalse(open.isFinishing()); // no PIN: the landing screen opens at once
        assertNull(shadowOf(open).getNextStartedActivity());

        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        // The password category is the last preference on the screen, and its first item's intent
        // opens ActivityPassword.
        PreferenceCategory pin = (PreferenceCategory) settings.getPreferenceScreen()
                .getPreference(settings.getPreferenceScreen().getPreferenceCount() - 1);
        assertEquals(app.getString(R.string.preference_category_password), pin.getTitle().toString());
        Preference lock = pin.getPreference(0);
        ActivityPassword screen = Robolectric.buildActivity(ActivityPassword.class, lock.getIntent()).setup().get();

        // With no PIN stored, typing four digits starts nothing.
        type(screen, R.id.ll_digit_1, R.id.ll_digit_2, R.id.ll_digit_3, R.id.ll_digit_4);
        assertNull(shadowOf(screen).getNextStartedActivity());

        screen.findViewById(R.id.tvResetPassword).performClick();
        AlertDialog reset = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) reset.findViewById(R.id.etNewPassword)).setText("2580");
        ((EditText) reset.findViewById(R.id.etConfirmNewPassword)).setText("2580");
        // With matching new and confirm fields, the positive button stores the PIN. The
        // preferences file is named by the category string, and the key by
        // preference_key_password.
        reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestRecordings.idle();
        assertEquals("2580", app.getSharedPreferences(app.getString(R.string.preference_category_password), 0)
                .getString(app.getString(R.string.preference_key_password), null));

        MainActivity2 locked = Robolectric.buildActivity(MainActivity2.class, launcher).setup().get();
        // With a PIN stored, the launcher path finishes MainActivity2 at once and starts the
        // password screen.
        assertTrue(locked.isFinishing());
        ActivityPassword again = Robolectric.buildActivity(ActivityPassword.class, shadowOf(locked).getNextStartedActivity()).setup().get();
        type(again, R.id.ll_digit_1, R.id.ll_digit_2, R.id.ll_digit_3, R.id.ll_digit_4);
        // A wrong PIN starts nothing.
        assertNull(shadowOf(again).getNextStartedActivity());
        type(again, R.id.ll_digit_2, R.id.ll_digit_5, R.id.ll_digit_8, R.id.ll_digit_0);
        Intent unlocked = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity2.class.getName(), unlocked.getComponent().getClassName());
        // The intent from the password screen lets MainActivity2 stay open even though the PIN is
        // still stored.
        assertFalse(Robolectric.buildActivity(MainActivity2.class, unlocked).setup().get().isFinishing());
    }
}

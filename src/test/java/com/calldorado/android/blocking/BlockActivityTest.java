/*
 * Checks that the caller-ID settings screen opens the blocking screen and that the blocking
 * screen's switches write through to the shared ClientConfig. The test clicks the settings row,
 * takes the intent SettingsActivity started, launches BlockActivity with that intent, then clicks
 * rows and reads the config back. The static clickable helper finds a row by its visible text, so
 * rows can be clicked without knowing their ids, and BlockPickersTest reuses it.
 */
package com.calldorado.android.blocking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.callerid.LabelStrings;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.R;
import com.calldorado.android.ui.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlockActivityTest {

    /** The clickable view that holds a text view with this text (a settings row or entry). */
    static View clickable(View view, String text) {
        // Text must match in full. The upward walk starts at the text view itself, so a clickable
        // text view is returned as it is. The walk stops at the decor view, because the root's
        // parent is not a View.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) return v;
            }
        }
        // Children are searched depth first and in order, so the first matching row in layout
        // order wins. Null means no matching text had a clickable ancestor.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void caller_id_settings_open_the_blocking_screen_whose_switches_are_stored() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        LabelStrings labels = LabelStrings.getInstance(settings);
        clickable(settings.getWindow().getDecorView(), settings.getString(R.string.cdo_settings_call_blocking)).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(BlockActivity.class.getName(), intent.getComponent().getClassName());

        BlockActivity activity = Robolectric.buildActivity(BlockActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        ClientConfig config = CalldoradoApplication.getInstance(activity).getClientConfig();
        // Hidden-number blocking starts off, so the later assertTrue shows that the click turned
        // it on rather than that it was the default.
        assertFalse(config.isBlockHiddenNumbers());

        clickable(root, labels.hiddenNumbersLabel).performClick();
        clickable(root, labels.internationalNumbersLabel).performClick();
        clickable(root, "Hang up").performClick();

        assertTrue(config.isBlockHiddenNumbers());
        assertTrue(config.isBlockInternationalNumbers());
        // After the Hang up row is clicked, the test expects the block type to read Mute and a
        // Mute call row to be on screen.
        assertEquals("Mute", config.getBlockType());
        assertTrue(clickable(root, "Mute call") != null);
        // The (0) suffix shows that this fresh database holds no entries.
        assertTrue(clickable(root, labels.myListLabel + "(0)") != null);
    }
}

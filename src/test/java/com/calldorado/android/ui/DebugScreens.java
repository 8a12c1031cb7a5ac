/*
 * Helpers for tests that reach screens through the UI. They cover a depth-first text search over a
 * view tree, a click that then idles the main looper, opening the settings screen with
 * AdLoadingService bound, and building the activity a screen started from its recorded intent.
 * Tests chain them: openFromSettings, then next, then find or click.
 */
package com.calldorado.android.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calldorado.android.ad.AdLoadingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Reaches the debug screens as a user does: from the caller-ID settings, by the texts they show. */
public final class DebugScreens {

    /**
     * Depth-first in child order, returning the first TextView whose text starts with text, or
     * null. Buttons and CheckBoxes are TextViews, so their labels match too.
     */
    public static View find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The view showing text (or starting with it) on the activity's screen. */
    public static View find(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        // An AssertionError makes a missing text fail the test with the text named in the message.
        if (view == null) throw new AssertionError("nothing shows " + text);
        return view;
    }

    public static void click(Activity activity, String text) {
        find(activity, text).performClick();
        // Idling runs the work the click posted to the main looper, so the caller sees its effects
        // right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the caller-ID settings entry titled title; returns the settings screen. */
    public static SettingsActivity openFromSettings(int title) {
        Application app = RuntimeEnvironment.getApplication();
        // The binder from the service's onBind is registered for AdLoadingService's component
        // name, so a bindService call for that component from the settings screen receives it.
        AdLoadingService service = Robolectric.setupService(AdLoadingService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AdLoadingService.class),
                service.onBind(new Intent(app, AdLoadingService.class)));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The entry is found by its resource string, which must be the start of a TextView's text.
        click(settings, settings.getString(title));
        return settings;
    }

    /** Opens the next activity the given one started. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent started = shadowOf(from).getNextStartedActivity();
        // Fails when no activity was started or when the started intent names a different class.
        if (started == null || !type.getName().equals(started.getComponent().getClassName())) {
            throw new AssertionError(type.getSimpleName() + " not started: " + started);
        }
        // Building with the started intent carries its extras into the new activity, and setup()
        // brings it to resumed.
        return Robolectric.buildActivity(type, started).setup();
    }
}

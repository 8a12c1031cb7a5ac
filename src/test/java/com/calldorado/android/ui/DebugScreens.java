package com.calldorado.android.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Finds a view by its text, as a user would, and taps it. */
final class DebugScreens {

    static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(android.app.Activity activity, int text) {
        View view = find(activity.getWindow().getDecorView(), activity.getString(text));
        if (view == null) throw new AssertionError("nothing shows " + activity.getString(text));
        view.performClick();
    }
}

package com.calldorado.util;

import android.content.Context;
import android.view.View;

/**
 * The view helpers of UiUtils under the names the minimized caller header calls.
 */
public class ViewUtil extends UiUtils {

    public static void setRippleBackground(Context context, View view, boolean borderless) {
        applyTouchFeedback(context, view, borderless);
    }

    public static void setCircleBackground(View view, int color, int radius) {
        applyCircleBackground(view, color, radius);
    }
}

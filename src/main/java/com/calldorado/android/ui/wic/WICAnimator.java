package com.calldorado.android.ui.wic;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Dismiss animation of the overlay's layout.
 */
public class WICAnimator {

    public interface EndCallback {
        void onAnimationEnd();
    }

    private static View current;

    /** Fades the view out, then calls back. */
    public static void dismissView(View view, final EndCallback callback) {
        current = view;
        view.animate().alpha(0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                current = null;
                callback.onAnimationEnd();
            }
        });
    }

    /** Ends a running dismiss animation at once. */
    public static void dismiss() {
        if (current != null) {
            current.animate().cancel();
            current.setAlpha(0f);
        }
    }
}

/*
 * Interprets the overlay's gestures for the detector that CardAction feeds: any fling calls the
 * FlingListener, and a confirmed single tap toggles the compact layout between expanded and
 * minimized.
 */
package com.calldorado.android.ui.wic;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture listener of the overlay: a fling (swipe) on the layout dismisses it; a tap folds or
 * unfolds the compact layout.
 */
public class CardRecyclerAdapter extends GestureDetector.SimpleOnGestureListener {

    public interface FlingListener {
        void onFling();
    }

    private final FlingListener listener;
    private final WICLayoutType layout;

    public CardRecyclerAdapter(Context context, WICLayoutType layout, FlingListener listener) {
        this.listener = listener;
        this.layout = layout;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Only the compact layout folds; taps on other layouts are still consumed but change
        // nothing.
        if (layout instanceof WICLayoutA) {
            ((WICLayoutA) layout).setExpanded(!((WICLayoutA) layout).isExpanded());
        }
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Claiming the down event is what lets the detector go on to report taps and flings for
        // the gesture.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The listener must be non-null; flings of any direction or speed trigger it.
        listener.onFling();
        return true;
    }
}

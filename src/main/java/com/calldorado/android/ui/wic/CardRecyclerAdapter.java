package com.calldorado.android.ui.wic;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture listener of the overlay: a fling (swipe) on the layout dismisses it.
 */
public class CardRecyclerAdapter extends GestureDetector.SimpleOnGestureListener {

    public interface FlingListener {
        void onFling();
    }

    private final FlingListener listener;

    public CardRecyclerAdapter(Context context, WICLayoutType layout, FlingListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        listener.onFling();
        return true;
    }
}

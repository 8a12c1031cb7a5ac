/*
 * A one-shot global-layout listener that, on the overlay's first layout pass, sends every touch on
 * the layout to the gesture detector and then unregisters itself.
 */
package com.calldorado.android.ui.wic;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RelativeLayout;

/**
 * Once the overlay's layout is laid out, routes its touches to the gesture detector (so a fling
 * dismisses it) and stops listening.
 */
public class CardAction implements ViewTreeObserver.OnGlobalLayoutListener {

    private final GestureDetector gestureDetector;
    private final WICLayoutType layout;
    private final ViewTreeObserver observer;

    public CardAction(Context context, GestureDetector gestureDetector, WindowManager windowManager,
                      WindowManager.LayoutParams layoutParams, RelativeLayout container, WICLayoutType layout,
                      WICController controller, ViewTreeObserver observer) {
        // Only the detector, the layout and the observer are kept.
        this.gestureDetector = gestureDetector;
        this.layout = layout;
        this.observer = observer;
    }

    @Override
    public void onGlobalLayout() {
        // The listener returns the detector's result, so the layout consumes exactly those events
        // the detector handles.
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        // Removing a listener from an observer that is no longer alive throws, so the check comes
        // first; removal makes this run only once.
        if (observer.isAlive()) {
            observer.removeOnGlobalLayoutListener(this);
        }
    }
}

/*
 * An AppBarLayout behavior that, after the normal nested-scroll handling, stops a non-touch scroll
 * such as a fling once the app bar can move no further in its direction. Touch scrolls pass
 * through unchanged.
 */
package com.calldorado.android.ui.CardList;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import com.calldorado.android.DebugLog;

public class FixAppBarLayoutBehavior extends AppBarLayout.Behavior {

    private boolean scrollFixed = false;

    public FixAppBarLayoutBehavior() {
        super();
    }

    public FixAppBarLayoutBehavior(Context context, AttributeSet attr) {
        super(context, attr);
    }


    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout abl, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        DebugLog.log("FixAppBarLayoutBehavior", "onNestedScroll");
        super.onNestedScroll(coordinatorLayout, abl, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
        // Here the check uses the vertical distance that the scrolling child did not consume.
        stopNestedScrollIfNeeded(dyUnconsumed, abl, target, type);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout abl, View target, int dx, int dy, int[] consumed, int type) {
        DebugLog.log("FixAppBarLayoutBehavior", "onNestedPreScroll");
        super.onNestedPreScroll(coordinatorLayout, abl, target, dx, dy, consumed, type);
        stopNestedScrollIfNeeded(dy, abl, target, type);
    }

    /**
     * An offset of 0 means the bar is fully expanded, and -totalScrollRange means fully collapsed.
     * With a range of 200px, a fling with dy 15 at offset -200, or dy -15 at offset 0, is stopped.
     * At offset -80 it continues.
     */
    private void stopNestedScrollIfNeeded(int dy, AppBarLayout abl, View target, int type) {
        DebugLog.log("FixAppBarLayoutBehavior", "stopNestedScrollIfNeeded");
        if (type == ViewCompat.TYPE_NON_TOUCH) {
            int curOffset = getTopAndBottomOffset();
            if ((dy < 0 && curOffset == 0)
                    || (dy > 0 && curOffset == -abl.getTotalScrollRange())) {
                ViewCompat.stopNestedScroll(target, ViewCompat.TYPE_NON_TOUCH);
            }
        }
    }
}

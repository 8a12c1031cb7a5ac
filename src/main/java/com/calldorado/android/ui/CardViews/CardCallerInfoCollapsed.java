package com.calldorado.android.ui.CardViews;

import android.widget.LinearLayout;

public class CardCallerInfoCollapsed extends LinearLayout {


    /**
     * Protected, so only subclasses and this package can create it, and it passes a null Context
     * to LinearLayout.
     */
    protected CardCallerInfoCollapsed() {
        super(null);
    }
}

package com.calldorado.android.ui.CardViews;

import android.content.Context;
import android.widget.LinearLayout;

public class CardCallerInfoCollapsed extends LinearLayout {


    /**
     * Protected, so only subclasses and this package can create it.
     */
    protected CardCallerInfoCollapsed(Context context) {
        super(context);
    }
}

package com.calldorado.android.ui.wic;

import android.content.Context;

/**
 * The compact overlay layout (wic type "a"): shown in a wrap-content window at the right edge.
 */
public class WICLayoutA extends WICLayout {

    private boolean expanded = true;

    public WICLayoutA(Context context, boolean commentMode, boolean isBackground, WICController controller) {
        super(context, commentMode, isBackground, controller);
    }

    public boolean isExpanded() {
        return expanded;
    }
}

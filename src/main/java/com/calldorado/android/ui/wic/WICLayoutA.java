package com.calldorado.android.ui.wic;

import android.content.Context;

/**
 * The compact overlay layout (wic type "a"): shown in a wrap-content window at the right edge.
 * Expanded it shows the full caller header; a tap folds it to the minimized header (the caller's
 * picture alone) and back.
 */
public class WICLayoutA extends WICLayout {

    private boolean expanded = true;
    private final WICContactViewMinimizedA minimizedHeader;

    public WICLayoutA(Context context, boolean commentMode, boolean isBackground, WICController controller) {
        super(context, commentMode, isBackground, controller);
        minimizedHeader = new WICContactViewMinimizedA(context, "", "", "", false, false, null);
        minimizedHeader.setVisibility(GONE);
        addView(minimizedHeader);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        header.setVisibility(expanded ? VISIBLE : GONE);
        minimizedHeader.setVisibility(expanded ? GONE : VISIBLE);
    }

    @Override
    public void setCallerImage(String type, Object image) {
        super.setCallerImage(type, image);
        boolean spam = "spam".equals(type);
        boolean business = "business".equals(type);
        minimizedHeader.updateCallerImage(spam, business, callerNumber);
        if (!spam && !business) minimizedHeader.setCallerImageAndInitial(callerName);
    }
}

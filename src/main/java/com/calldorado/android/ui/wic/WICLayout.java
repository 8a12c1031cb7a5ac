package com.calldorado.android.ui.wic;

import android.content.Context;
import android.view.View;

import app.callerid.CallLogHelper;

import com.calldorado.android.DebugLog;
import com.calldorado.android.ui.views.custom.CalldoradoCustomView;
import com.calldorado.data.Search;

/**
 * Caller-ID overlay layout: the caller header (WICContactViewCustomizedA) with name, number,
 * address and picture, and the host's call-screen view (CalldoradoCustomView.className) among its
 * actions while the host's call feature is on.
 */
public class WICLayout extends WICLayoutType {

    protected final WICContactViewCustomizedA header;
    protected String callerName = "";
    protected String callerNumber = "";

    public WICLayout(Context context, boolean commentMode, boolean isBackground, WICController controller) {
        super(context);
        header = new WICContactViewCustomizedA(context, "", "", "", false, false, null);
        header.applyColorTheme(false, false);
        addView(header);
        if (CallLogHelper.getInstance(context).isCallLoadingEnabled()) {
            try {
                View hostView = ((CalldoradoCustomView) Class.forName(CalldoradoCustomView.className)
                        .getConstructor(Context.class).newInstance(context)).getRootView();
                if (hostView != null) header.addActionView(hostView);
            } catch (Exception e) {
                DebugLog.w("WICLayout", "No host view: " + e);
            }
        }
    }

    @Override
    public void setCallerName(String name) {
        callerName = name;
        header.setName(name);
        // The header's own dots stand for a name the server cut short with "..."
        if (name == null || !name.contains("...")) header.hideEllipsis();
    }

    @Override
    public void setCallerNumber(String number, Search reply) {
        callerNumber = number;
        header.setSubtitle(number, reply);
    }

    @Override
    public String getCallerName() { return callerName; }

    @Override
    public void setCallerAddress(String address) { header.setAddress(address); }

    /**
     * Spam and business callers get their icon; a contact gets its photo (Picasso); anyone else,
     * or a contact without a photo, the initials of the name.
     */
    @Override
    public void setCallerImage(String type, Object image) {
        boolean spam = "spam".equals(type);
        boolean business = "business".equals(type);
        header.setCallerImage(spam, business, callerNumber);
        if (!spam && !business) header.setCallerImageAndInitial(callerName);
    }
}

/*
 * Base card view for the controller: a RelativeLayout whose setters all do nothing and whose
 * getCallerName returns "", so subclasses override only what they show.
 */
package com.calldorado.android.ui.wic;

import android.content.Context;
import android.widget.RelativeLayout;

import com.calldorado.data.Search;

public class WICLayoutType extends RelativeLayout {

    public WICLayoutType(Context context) {
        super(context);
    }

    public void setCallerName(String name) { }
    public void setCallerNumber(String number, Search reply) { }
    public String getCallerName() { return ""; }
    public void setSearch(Search search) { }
    public void setCallerAddress(String address) { }
    public void setShowCallerInfo(boolean showInfo) { }
    public void setContactMode(boolean contactMode) { }
    public void setCallerImage(String type, Object image) { }
    public void setCallerDescription(String desc) { }
}

package com.calldorado.data;

import org.json.JSONObject;

/** The screen priority list as the server sends it; stored like any ScreenPriority. */
public class ScreenPriorityList extends ScreenPriority {

    public ScreenPriorityList(JSONObject json) { read(this, json); }
}

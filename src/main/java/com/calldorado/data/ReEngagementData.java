/*
 * Reads the server's re-engagement reply: a state string and the rows built by
 * ReEngagement.fromJson, kept in the order they came.
 */
package com.calldorado.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The server's re-engagement rows (a()) and its state (b(); "0" clears them all). */
public class ReEngagementData {

    private final List<ReEngagement> rows = new ArrayList<>();
    private String state;

    public List<ReEngagement> a() { return rows; }

    public String b() { return state; }

    public static ReEngagementData fromJson(JSONObject json) {
        ReEngagementData data = new ReEngagementData();
        // A reply without a "state" key reads as "1", so a missing state is not taken as the "0"
        // that clears the rows.
        data.state = json.optString("state", "1");
        JSONArray array = json.optJSONArray("rows");
        for (int i = 0; array != null && i < array.length(); i++) data.rows.add(ReEngagement.fromJson(array.optJSONObject(i)));
        return data;
    }
}

/*
 * Holds one row read from the server's JSON; ReEngagementData.fromJson builds one for each element
 * of its "rows" array, and the getters and toString read the row back.
 */
package com.calldorado.data;

import org.json.JSONObject;

/** One re-engagement row the server sends: a named link with a message, shown between two dates. */
public class ReEngagement {

    private String name;
    private String url;
    private String message;
    private long startDate;
    private long endDate;

    public String getName() { return name; }

    public String getUrl() { return url; }

    public String getMessage() { return message; }

    public long getStartDate() { return startDate; }

    public long getEndDate() { return endDate; }

    static ReEngagement fromJson(JSONObject json) {
        ReEngagement row = new ReEngagement();
        row.name = json.optString("name", null);
        row.url = json.optString("url", null);
        row.message = json.optString("message", null);
        // Missing "start" or "end" keys read as 0.
        row.startDate = json.optLong("start");
        row.endDate = json.optLong("end");
        return row;
    }

    /**
     * Prints all five fields, with the two dates shown as their raw long values joined by a dash,
     * for example 100-200.
     */
    @Override
    public String toString() { return "ReEngagement{" + name + ", " + url + ", " + message + ", " + startDate + "-" + endDate + "}"; }
}

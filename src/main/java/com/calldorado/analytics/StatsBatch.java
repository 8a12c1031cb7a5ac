package com.calldorado.analytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;

/**
 * The oldest stored events, as many as fit a size in bytes, and the JSON array sent to the stats
 * server for them.
 */
public class StatsBatch {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final JSONArray events = new JSONArray();
    private long bytes = 2;
    private long lastId = -1;

    /** false when the event no longer fits; the first one is always taken. */
    boolean add(long id, StatsEvent event, long maxBytes) throws JSONException {
        JSONObject json = event.toJson();
        long eventBytes = json.toString().getBytes(UTF_8).length + (events.length() > 0 ? 1 : 0);
        if (events.length() > 0 && bytes + eventBytes > maxBytes) {
            return false;
        }
        events.put(json);
        bytes += eventBytes;
        lastId = id;
        return true;
    }

    public String getPayload() { return events.toString(); }

    public int size() { return events.length(); }

    /** The store's id of the newest event in the batch. */
    long getLastId() { return lastId; }
}

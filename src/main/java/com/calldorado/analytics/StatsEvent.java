package com.calldorado.analytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One statistics event as it is stored and sent: its name, its time, the ad unit it is about
 * (or null) and the client it comes from.
 */
public class StatsEvent {

    private final String event;
    private final long timestamp;
    private final String adUnitId;
    private final String cdo;

    public StatsEvent(String event, long timestamp, String adUnitId, String cdo) {
        this.event = event;
        this.timestamp = timestamp;
        this.adUnitId = adUnitId;
        this.cdo = cdo;
    }

    public String getEvent() { return event; }

    public long getTimestamp() { return timestamp; }

    public String getAdUnitId() { return adUnitId; }

    public String getCdo() { return cdo; }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("event", event).put("timestamp", timestamp)
                .put("ad_unit", adUnitId).put("cdo", cdo);
    }
}

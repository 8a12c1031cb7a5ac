package com.calldorado.data;

import org.json.JSONException;
import org.json.JSONObject;

/** A config from the debug config (the debug screens fetch it), applied like the server's. */
public class ConfigEntry extends ServerConfig {

    public ConfigEntry(JSONObject json) { super(json); }

    /** Marks the config as the debug config's, so that a set debug config does not skip it (ah()). */
    public void refresh() {
        try {
            json.put("ah", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

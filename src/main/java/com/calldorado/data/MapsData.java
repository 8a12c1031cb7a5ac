package com.calldorado.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The maps entries the server sends; with none the maps feature is switched off. */
public class MapsData {

    private final List<String> entries = new ArrayList<>();

    public List<String> b() { return entries; }

    public static MapsData fromJson(JSONObject json) {
        MapsData data = new MapsData();
        JSONArray array = json.optJSONArray("entries");
        for (int i = 0; array != null && i < array.length(); i++) data.entries.add(array.optString(i));
        return data;
    }
}

package com.calldorado.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Which app with the SDK shows its screens first: a dated list of each package's priority. The
 * apps exchange it (PACEMAKER) and the server sends it (as ScreenPriorityList); ScreenPrefs stores
 * it. The code reads the date also as c() and the entries as b(); each entry is a PriorityEntry,
 * itself a ScreenPriority that holds one package's priority (getPackageName, getPriority).
 */
public class ScreenPriority {

    private Date updated = new Date(0);
    private List<PriorityEntry> entries = new ArrayList<>();
    private String packageName;
    private int priority;

    public ScreenPriority() { }

    ScreenPriority(String packageName, int priority) {
        this.packageName = packageName;
        this.priority = priority;
    }

    public Date getUpdated() { return updated; }

    public Date c() { return updated; }

    public List<PriorityEntry> getEntries() { return entries; }

    public List<PriorityEntry> b() { return entries; }

    public String getPackageName() { return packageName; }

    public int getPriority() { return priority; }

    static void read(ScreenPriority into, JSONObject json) {
        into.updated = new Date(json.optLong("updated"));
        JSONArray array = json.optJSONArray("entries");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject entry = array.optJSONObject(i);
            into.entries.add(new PriorityEntry(entry.optString("package", null), entry.optInt("priority")));
        }
    }

    public static ScreenPriority fromJson(JSONObject json) {
        ScreenPriority priority = new ScreenPriority();
        read(priority, json);
        return priority;
    }

    public static JSONObject toJson(ScreenPriority priority) {
        JSONObject json = new JSONObject();
        try {
            json.put("updated", priority.updated.getTime());
            JSONArray array = new JSONArray();
            for (PriorityEntry entry : priority.entries) {
                array.put(new JSONObject().putOpt("package", entry.getPackageName()).put("priority", entry.getPriority()));
            }
            json.put("entries", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}

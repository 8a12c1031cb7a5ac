package com.calldorado.data;

import org.json.JSONObject;

/** One app with the SDK, as the server lists it: its id, client id and app id. */
public class PackageEntry {

    private String id;
    private String clid;
    private String apid;

    public String getId() { return id; }

    public String getClid() { return clid; }

    public String getApid() { return apid; }

    static PackageEntry fromJson(JSONObject json) {
        PackageEntry entry = new PackageEntry();
        entry.id = json.optString("id", null);
        entry.clid = json.optString("clid", null);
        entry.apid = json.optString("apid", null);
        return entry;
    }
}

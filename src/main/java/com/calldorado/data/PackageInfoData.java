/*
 * Reads the server's package list and its version from JSON; fromJson appends one PackageEntry for
 * each element of "packages".
 */
package com.calldorado.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The apps with the SDK the server knows of (b()), under a version (a()). */
public class PackageInfoData {

    /**
     * Null when the reply has no "version" key.
     */
    private String version;
    private final List<PackageEntry> packages = new ArrayList<>();

    public String a() { return version; }

    public List<PackageEntry> b() { return packages; }

    public static PackageInfoData fromJson(JSONObject json) {
        PackageInfoData data = new PackageInfoData();
        data.version = json.optString("version", null);
        // A missing "packages" array leaves b() empty rather than null.
        JSONArray array = json.optJSONArray("packages");
        for (int i = 0; array != null && i < array.length(); i++) data.packages.add(PackageEntry.fromJson(array.optJSONObject(i)));
        return data;
    }
}

/*
 * Keeps a dated list of client entries that findByClid searches and that fromJson and toJson
 * convert; PackagesPayload.fromJson builds one from the clientRegistry part of the object it
 * reads.
 */
package com.calldorado.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The apps with the SDK on this device, as they tell each other (PACEMAKER); the newer list wins. */
public class ClientRegistry {

    /**
     * Starts at the epoch, and a missing "updated" key also reads as 0, so an undated registry is
     * older than any dated one.
     */
    private Date updated = new Date(0);
    private final List<ClientEntry> clients = new ArrayList<>();

    public Date getUpdated() { return updated; }

    /**
     * Returns the first entry whose client id equals clid, or null when none does; entries with a
     * null id are passed over, and a null clid matches none.
     */
    public ClientEntry findByClid(String clid) {
        for (ClientEntry entry : clients) {
            if (entry.clid != null && entry.clid.equals(clid)) return entry;
        }
        return null;
    }

    public static ClientRegistry fromJson(JSONObject json) {
        ClientRegistry registry = new ClientRegistry();
        registry.updated = new Date(json.optLong("updated"));
        JSONArray array = json.optJSONArray("clients");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject entry = array.optJSONObject(i);
            registry.clients.add(new ClientEntry(entry.optString("clid", null), entry.optLong("lastSeen")));
        }
        return registry;
    }

    /**
     * Writes the date as milliseconds, the form fromJson reads back; on a JSONException the trace
     * is printed and the object built so far is returned.
     */
    public static JSONObject toJson(ClientRegistry registry) {
        JSONObject json = new JSONObject();
        try {
            json.put("updated", registry.updated.getTime());
            JSONArray array = new JSONArray();
            for (ClientEntry entry : registry.clients) {
                array.put(new JSONObject().putOpt("clid", entry.clid).put("lastSeen", entry.lastSeen));
            }
            json.put("clients", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}

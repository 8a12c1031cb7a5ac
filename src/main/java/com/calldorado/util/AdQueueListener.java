package com.calldorado.util;

import android.content.Context;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.data.ConfigEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The debug config the debug screens fetch from and send to the debug config server: one JSON
 * object, the SDK configuration in the form the caller-ID server sends it (keys as ServerConfig
 * reads them).
 */
public class AdQueueListener {

    /** The debug config as a server reply's items: its configuration as a ConfigEntry. */
    public static ArrayList<Object> parseDebugConfig(Context context, String debugConfig) throws JSONException {
        ArrayList<Object> reply = new ArrayList<>();
        reply.add(new ConfigEntry(new JSONObject(debugConfig)));
        return reply;
    }

    /** The configuration this client runs on: the config part of the server's last reply. */
    public static JSONObject buildDebugConfig(Context context) throws JSONException {
        String serverReply = CalldoradoApplication.getInstance(context).getClientConfig().getServerReply();
        JSONArray parts = new JSONArray(serverReply == null ? "[]" : serverReply);
        for (int i = 0; i < parts.length(); i++) {
            if ("config".equals(parts.getJSONObject(i).optString("kind"))) {
                return parts.getJSONObject(i).getJSONObject("data");
            }
        }
        throw new JSONException("no config in the server's last reply");
    }
}

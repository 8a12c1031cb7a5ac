package com.calldorado.data;

import org.json.JSONException;
import org.json.JSONObject;

/** The PACEMAKER payload as the sending side (BroadcastSender) builds it; see PackagesPayload. */
public class syv extends PackagesPayload {

    public void a(ScreenPriority screenPriority) { this.screenPriority = screenPriority; }

    public void a(ClientRegistry clientRegistry) { this.clientRegistry = clientRegistry; }

    /** The payload as the JSON that PackagesPayload.fromJson reads. */
    public static JSONObject a(syv payload) {
        JSONObject json = new JSONObject();
        try {
            if (payload.screenPriority != null) json.put("screenPriority", ScreenPriority.toJson(payload.screenPriority));
            if (payload.clientRegistry != null) json.put("clientRegistry", ClientRegistry.toJson(payload.clientRegistry));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}

package com.calldorado.data;

import org.json.JSONObject;

/**
 * What the apps with the SDK send each other in the PACEMAKER broadcast: the screen priority and
 * the client registry. The sending side calls it syv.
 */
public class PackagesPayload {

    ScreenPriority screenPriority;
    ClientRegistry clientRegistry;

    public ScreenPriority getScreenPriority() { return screenPriority; }

    public ClientRegistry getClientRegistry() { return clientRegistry; }

    public static PackagesPayload fromJson(JSONObject json) {
        PackagesPayload payload = new PackagesPayload();
        JSONObject part = json.optJSONObject("screenPriority");
        if (part != null) payload.screenPriority = ScreenPriority.fromJson(part);
        part = json.optJSONObject("clientRegistry");
        if (part != null) payload.clientRegistry = ClientRegistry.fromJson(part);
        return payload;
    }
}

/*
 * Holds one search-result web address and moves it to and from JSON under the key url.
 */
package com.calldorado.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/** A web address of a search result item. */
public class Url implements Serializable {

    private String url;

    public void setUrl(String url) { this.url = url; }

    static Url fromJson(JSONObject json) {
        Url url = new Url();
        url.url = json.optString("url", null);
        return url;
    }

    JSONObject toJson() throws JSONException {
        // putOpt leaves a null url out, and fromJson reads that absent key back as null.
        return new JSONObject().putOpt("url", url);
    }
}

/*
 * Holds an e-mail address and its type and converts them to and from the entries of an Item's
 * e-mail list; missing keys read as null, and null fields are left out when written.
 */
package com.calldorado.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/** An e-mail address of a search result item. */
public class Email implements Serializable {

    private String address;
    private String type;

    public void setAddress(String address) { this.address = address; }

    public void setType(String type) { this.type = type; }

    static Email fromJson(JSONObject json) {
        Email email = new Email();
        email.address = json.optString("address", null);
        email.type = json.optString("type", null);
        return email;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().putOpt("address", address).putOpt("type", type);
    }
}

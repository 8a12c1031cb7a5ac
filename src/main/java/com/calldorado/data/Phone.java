/*
 * Holds a number and its type and converts them to and from the entries of an Item's phone list;
 * Item.needsPhoneNumber checks the number of the first phone.
 */
package com.calldorado.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/** A phone number of a search result item, with its type ("business", "mobile", "unknown", ...). */
public class Phone implements Serializable {

    private String number;
    private String type;

    public String getNumber() { return number; }

    public void setNumber(String number) { this.number = number; }

    public String getType() { return type; }

    public void setType(String type) { this.type = type; }

    static Phone fromJson(JSONObject json) {
        Phone phone = new Phone();
        // A missing key reads as null, which Item.needsPhoneNumber treats like an empty number.
        phone.number = json.optString("number", null);
        phone.type = json.optString("type", null);
        return phone;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().putOpt("number", number).putOpt("type", type);
    }
}

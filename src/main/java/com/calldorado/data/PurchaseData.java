package com.calldorado.data;

import org.json.JSONException;
import org.json.JSONObject;

/** The user's purchase as the server knows it: the amount paid ("0" for none) and the product's SKU. */
public class PurchaseData {

    private String amount = "0";
    private String sku;

    public String getAmount() { return amount; }

    public String getSku() { return sku; }

    public static PurchaseData fromJson(JSONObject json) {
        PurchaseData data = new PurchaseData();
        data.amount = json.optString("amount", "0");
        data.sku = json.optString("sku", null);
        return data;
    }

    public static JSONObject toJson(PurchaseData data) {
        try {
            return new JSONObject().put("amount", data.amount).putOpt("sku", data.sku);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}

package com.calldorado.data;

import org.json.JSONObject;

/** The xlid the server gives this installation, with its data and a return code (0 valid). */
public class XlidData {

    private int returnCode;
    private String xlid;
    private String data;

    public int getReturnCode() { return returnCode; }

    public String getXlid() { return xlid; }

    public String getData() { return data; }

    public static XlidData fromJson(JSONObject json) {
        XlidData xlidData = new XlidData();
        xlidData.returnCode = json.optInt("ret");
        xlidData.xlid = json.optString("xlid", null);
        xlidData.data = json.optString("data", null);
        return xlidData;
    }
}

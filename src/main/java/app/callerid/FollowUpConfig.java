/*
 * Holds the follow-up screens loaded from JSON, each an ActionList, together with an "fuid"
 * string. screenForType turns a numeric call type into a screen name through ActionList.typeName,
 * and it falls back to ActionList.defaultForType when no loaded screen fits.
 */
package app.callerid;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.calldorado.android.DebugLog;

/**
 * Holds the follow-up screens, each with its own action list
 **/

public final class FollowUpConfig implements Serializable {

    /**
     * Stays empty when the JSON has no "fuid" string.
     */
    private String fuid = "";
    private ArrayList<ActionList> screens = new ArrayList<ActionList>();
    public final String getFuid() {
        return fuid;
    }

    public FollowUpConfig() {
        screens = new ArrayList<ActionList>();
    }

    /**
     * Returns the first screen whose name matches and that has at least one action. For example,
     * type 7 with no loaded "alternatives" screen yields the default, which has three entries,
     * while an unlisted type gets a fresh empty list named "default".
     */
    public final ActionList screenForType(int type) {

        for (ActionList al : this.screens) {
            if (al.getName().equals(app.callerid.ActionList.typeName(type)) && !al.getActions().isEmpty())
                return al;
        }
        return ActionList.defaultForType(app.callerid.ActionList.typeName(type));
    }

    public static FollowUpConfig fromJson(JSONObject jsonObj) {
        FollowUpConfig followUpList = new FollowUpConfig();
        try {
            followUpList.fuid = jsonObj.getString("fuid");
        } catch (JSONException e) {
        }
        try {
            JSONArray screens = jsonObj.getJSONArray("screens");
            // A malformed element ends the loop but keeps the screens added before it, unlike
            // ActionList.fromJson, which drops its whole array.
            for (int i = 0; i < screens.length(); i++) {
                DebugLog.log("TEST", "FollowUpList" + screens.getJSONObject(i).toString());
                followUpList.screens.add(ActionList.fromJson(screens.getJSONObject(i)));
            }
        } catch (JSONException e) {
        }
        return followUpList;
    }

    /**
     * A null argument gives null; screens are written in stored order.
     */
    public static org.json.JSONObject toJson(FollowUpConfig myFollowUpConfig) {
        if (myFollowUpConfig == null)
            return null;
        JSONObject result = new JSONObject();
        try {
            result.put("fuid", myFollowUpConfig.fuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray array = new JSONArray();
        for (ActionList al : myFollowUpConfig.screens)
            array.put(ActionList.toJson(al));
        try {
            result.put("screens", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

}

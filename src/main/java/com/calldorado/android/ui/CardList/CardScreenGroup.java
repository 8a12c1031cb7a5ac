/*
 * Holds an id string and a list of screens, each a CardActionSet, and reads and writes them as
 * JSON under "caid" and "screens". screenForType finds the screen whose name matches a card type,
 * so callers always get a set back.
 */
package com.calldorado.android.ui.CardList;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.calldorado.android.DebugLog;

public final class CardScreenGroup implements Serializable {
    private String caId = "";
    private ArrayList<CardActionSet> screens = new ArrayList<>();

    public CardScreenGroup() {
        super();

        this.screens = new ArrayList<>();
    }

    /** The screen named for this screen type (app.callerid.ActionList.typeName), or an empty one. */
    public CardActionSet screenForType(int type) {
        // The first screen with a matching name wins. The fallback is a new set that is not added
        // to screens, so changes to it are not kept.
        for (CardActionSet set : screens) {
            if (set.getName().equals(app.callerid.ActionList.typeName(type))) return set;
        }
        return new CardActionSet();
    }

    public static CardScreenGroup fromJson(JSONObject jsonObject) {
        CardScreenGroup group = new CardScreenGroup();

        try {
            group.caId = jsonObject.getString("caid");
        } catch (JSONException ignored) {
        }
        try {
            // A bad element throws out of the loop. The screens already parsed stay, and the ones
            // after it are dropped.
            JSONArray arr = jsonObject.getJSONArray("screens");
            for (int x = 0; x < arr.length(); x++) {
                DebugLog.debug("CardList", arr.getJSONObject(x).toString());
                group.screens.add(CardActionSet.fromJson(arr.getJSONObject(x)));
            }
        } catch (JSONException ignored) {
        }


        return group;
    }

    public static JSONObject toJson(CardScreenGroup group) {
        if (group == null) return null;
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("caid", group.caId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray jsonArray = new JSONArray();
        // The screens are written in list order, which is the order fromJson reads them back in.
        for (CardActionSet set : group.screens) {
            jsonArray.put(CardActionSet.toJson(set));
        }

        try {
            jsonObject.put("screens", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }


}

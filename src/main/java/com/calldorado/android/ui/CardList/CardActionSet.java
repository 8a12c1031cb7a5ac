/*
 * Holds a named list of card actions and converts it to and from JSON under the keys "name" and
 * "actions". Parsing falls back to defaults instead of failing.
 */
package com.calldorado.android.ui.CardList;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CardActionSet implements Serializable {

    /**
     * This default is kept when the JSON has no name.
     */
    private String name = "search";
    private ArrayList<CardAction> actions = new ArrayList<>();

    public String getName() {
        return name;
    }

    public ArrayList<CardAction> getActions() {
        return actions;
    }

    /**
     * A missing name leaves the default name, and a missing actions array leaves the list empty.
     * If reading any array element throws, all parsed entries are dropped and the list stays
     * empty, because the new list is assigned only after the loop completes.
     */
    protected static CardActionSet fromJson(JSONObject jsonObject) {
        CardActionSet cas = new CardActionSet();

        try {
            cas.name = jsonObject.getString("name");
        } catch (JSONException ignore) {
        }

        try {
            JSONArray jsonActions = jsonObject.getJSONArray("actions");

            ArrayList<CardAction> actions = new ArrayList<>();

            for (int i = 0; i < jsonActions.length(); i++)
                actions.add(CardAction.fromJson(jsonActions.getJSONObject(i)));

            cas.actions = actions;

        } catch (JSONException ignore) {
        }
        return cas;
    }

    /**
     * A null set gives null. A failing put is printed and its key left out, so the result may lack
     * the name or the actions.
     */
    public static JSONObject toJson(CardActionSet set) {
        if (set == null) return null;

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("name", set.name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray jsonArray = new JSONArray();

        for (CardAction action : set.actions)
            jsonArray.put(CardAction.toJson(action));

        try {
            jsonObject.put("actions", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}

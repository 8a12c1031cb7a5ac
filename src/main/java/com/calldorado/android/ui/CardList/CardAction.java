/*
 * Holds one card action, a type and a name, and converts it to and from JSON with the keys "type"
 * and "name". fromJson and toJson each handle the two keys separately, so a missing or failing key
 * does not stop the other. getActionId maps the name to a fixed numeric id, with 0 for names it
 * does not know.
 */
package com.calldorado.android.ui.CardList;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import com.calldorado.android.DebugLog;

public final class CardAction implements Serializable {
    /**
     * Both fields start as empty strings, so a key missing from the JSON leaves "" rather than
     * null. getActionId switches on name, and a switch on a null String throws
     * NullPointerException, so name must not be null when it is called.
     */
    public String type = "";
    public String name = "";

    CardAction() {
    }

    public CardAction(String type, String name) {
        this.type = type;
        this.name = name;
    }

    /**
     * Each key is read in its own try, so a missing "type" still lets "name" be read. A read that
     * fails keeps the empty default, and the method never returns null.
     */
    protected static CardAction fromJson(JSONObject jsonObject) {
        CardAction action = new CardAction();
        try {
            action.type = jsonObject.getString("type");
        } catch (JSONException ignored) {

        }
        try {
            action.name = jsonObject.getString("name");
        } catch (JSONException ignored) {
        }

        return action;
    }

    /**
     * A null action gives null rather than an empty object. A put that fails is printed and
     * skipped, so the result can lack that key.
     */
    public static JSONObject toJson(CardAction action) {
        if (action == null) return null;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", action.type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("name", action.name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * The match is exact and case-sensitive, so "weather" gives 310 but "Weather" gives 0. Several
     * ids equal the card types that CardRecyclerAdapter tests. For example, "carousel" gives 410,
     * one of the types that supply their own view, and "reengagement" gives 330, which gets its
     * own layout.
     */
    public final int getActionId() {
        int id = 0;
        DebugLog.debug("CardListAction", "name = " + this.name + ",      type = " + this.type);
        switch (this.name) {
            case "callinfo":
                id = 300;
                break;
            case "weather":
                id = 310;
                break;
            case "maps":
                id = 320;
                break;
            case "reengagement":
                id = 330;
                break;
            case "email":
                id = 340;
                break;
            case "abentry":
                id = 350;
                break;
            case "ads":
                id = 360;
                break;
            case "warn":
                id = 370;
                break;
            case "bannerfree":
                id = 380;
                break;
            case "helpus":
                id = 390;
                break;
            case "nativeaction":
                id = 400;
                break;
            case "carousel":
                id = 410;
                break;
            case "contactinfo":
                id = 420;
                break;
            case "greetings":
                id = 430;
                break;
            case "reminder":
                id = 440;
                break;
            case "rate":
                id = 450;
                break;
            case "searchgoogle":
                id = 460;
                break;
            case "calllog":
                id = 480;
                break;
            case "news":
                id = 490;
                break;
            case "nativead":
                id = 500;
                break;
            case "car_callback":
                id = 600;
                break;
            case "car_fastreply":
                id = 610;
                break;
            case "car_addcontact":
                id = 620;
                break;
            case "car_sendsms":
                id = 630;
                break;
            case "car_settings":
                id = 640;
                break;
            case "car_block":
                id = 650;
                break;
            case "car_native":
                id = 660;
                break;
            case "facts":
                id = 510;
                break;
            case "favourite":
                id = 670;
                break;
            // Any name not listed, including the empty default, ends here and the id stays 0.
            default:
                break;
        }
        return id;
    }
}

/*
 * Holds a named list of TypedName actions and converts it to and from JSON, where the name is the
 * key FollowUpConfig uses to choose a screen for a numeric type. typeName turns a type code into
 * such a name, and defaultForType builds the list used when no usable screen with that name was
 * loaded.
 */
package app.callerid;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.calldorado.android.DebugLog;

/**
 * Holds a named list of actions
 **/

public class ActionList implements Serializable {
	//a list of possible actions
	private String name = "search";
	/**
	 * Starts empty, so a list whose JSON has no usable "actions" array serialises as an empty
	 * array.
	 */
	private ArrayList<TypedName> actions = new ArrayList<TypedName>();

	public final String getName() {
		return name;
	}
	public final ArrayList<TypedName> getActions() {
		return actions;
	}

	/**
	 * Never throws for bad input: a missing "name" keeps the default "search", and a missing or
	 * malformed "actions" leaves the list empty.
	 */
	protected static ActionList fromJson(JSONObject jsonObj) {
		ActionList actionList = new ActionList();
		try {
			actionList.name = jsonObj.getString("name");
		} catch (JSONException e) {
		}
		try {
			JSONArray actions = jsonObj.getJSONArray("actions");
			// Items are collected in a temporary list, so if any element fails to parse, the whole
			// array is dropped and actions stays empty rather than half filled.
			ArrayList<TypedName> tmpList = new ArrayList<TypedName>();
			for (int i = 0; i < actions.length(); i++)
				tmpList.add(TypedName.fromJson(actions.getJSONObject(i)));
			actionList.actions = tmpList;
		} catch (JSONException e) {
		}
		return actionList;
	}
	/**
	 * A null argument gives null; otherwise each action is written in list order through
	 * TypedName.toJson.
	 */
	public static org.json.JSONObject toJson(ActionList myActionList) {
		if (myActionList == null) return null;
		JSONObject result = new JSONObject();
		try {
			result.put("name", myActionList.name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONArray array = new JSONArray();
		for (TypedName strName : myActionList.actions)
			array.put(TypedName.toJson(strName));
		try {
			result.put("actions", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Codes 1 to 8 map to fixed names; any other code, for example 0 or 9, maps to "default".
	 */
	public static String typeName(int type) {
		switch (type) {
		case 1:
			return "search";
		case 2:
			return "completed";
		case 3:
			return "missed";
		case 4:
			return "redial";
		case 5:
			return "autosuggest";
		case 6:
			return "unknown";
		case 7:
			return "alternatives";
		case 8:
			return "spam";
		default:
			return "default";
		}
	}

	/**
	 * lType must not be null, because equals is called on it.
	 */
	public static ActionList defaultForType(String lType) {
		DebugLog.log(ActionList.class.getSimpleName(), "Default List AND type = "+lType);
		ActionList defaultList = new ActionList();
		defaultList.name = lType;
		// Only "alternatives" gets entries, three identical ones; every other name gets an empty
		// list.
		if (lType.equals("alternatives")) {
			defaultList.actions.add(new TypedName("action","abentry"));
			defaultList.actions.add(new TypedName("action","abentry"));
			defaultList.actions.add(new TypedName("action","abentry"));
		}
		return defaultList;
	}

}

/*
 * Serializable pair of a type string and a name string, both empty by default, converted to and
 * from a JSONObject with the keys "type" and "name". Neither conversion passes on a JSONException:
 * fromJson leaves any field whose key is missing at its empty default, and toJson returns null for
 * a null input.
 */
package app.callerid;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class TypedName implements Serializable {

	public String type = "";
	public String name = "";

	public TypedName(String type, String name) {
		this.type = type;
		this.name = name;
	}

	TypedName() {
	}

	/**
	 * Each key is read in its own try block, so a missing "type" still lets "name" be read.
	 */
	protected static TypedName fromJson(final JSONObject obj) {
		final TypedName typedName = new TypedName();
		try {
			typedName.type = obj.getString("type");
		} catch (JSONException e) {
		}
		try {
			typedName.name = obj.getString("name");
		} catch (JSONException e) {
		}
		return typedName;
	}

	public static JSONObject toJson(final TypedName typedName) {
		if (typedName == null)
			return null;
		JSONObject obj = new JSONObject();
		try {
			obj.put("type", typedName.type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			obj.put("name", typedName.name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

}

package com.alvonia.insight.utils;

import com.alvonia.insight.json.JsonException;
import com.alvonia.insight.json.JsonReader;
import com.alvonia.insight.json.JsonWriter;
import com.alvonia.insight.enums.FileTypes;
import com.alvonia.insight.results.BaseResult;
import com.alvonia.insight.results.NetworkFeedbackResult;
import com.alvonia.insight.results.NetworkFeedbackSpeedtestResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class JsonUtils {

	/**
	 * Creates a JSON object representation from the given object.
	 * @param object to create json from
	 * @return JSON representation of the object
	 */
	public static String toJson(Object object) {
		// object must not be null, because getClass() would throw NullPointerException.
		return toJson(object, object.getClass());
	}
	
	/**
	 * Creates a JSON object representation of the given object, according
	 * to the given type. Create a type by running  result.getClass()
	 * @param object the object to create JSON representation of
	 * @param type the type representation of the object 
	 * @return JSON representation of the object
	 */
	public static String toJson(Object object, Class<?> type) {
		// Stays empty if UTF-8 decoding fails.
		String string = "";
		
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		JsonWriter writer = null;
		try {
			writer = new JsonWriter(bas);
			writer.write(object, type);
		} catch (JsonException e) {
			e.printStackTrace();
			return "";
		} finally {
			// Closing happens in finally so the writer is closed even when write fails. Output
			// of a failed write is discarded and an empty string is returned instead.
			try { writer.close(); } catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		byte[] b = bas.toByteArray();
		try {
			string = new String(b, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return string;
	}

    public static String toJson(FileTypes fileType, BaseResult result) {
        String string = "";

        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        JsonWriter writer = null;
        try {
            writer = new JsonWriter(bas);
            // NF and NFST results are written against their concrete result class. Every other
            // file type uses the single-argument write.
            if(fileType == FileTypes.NF) {
                writer.write(result, NetworkFeedbackResult.class);
            }
            else if(fileType == FileTypes.NFST) {
                writer.write(result, NetworkFeedbackSpeedtestResult.class);
            }
            else {
                writer.write(result);
            }
        } catch (JsonException e) {
            e.printStackTrace();
            return "";
        } finally {
            try { writer.close(); } catch (IOException e) {
                e.printStackTrace();
            }
        }

        byte[] b = bas.toByteArray();
        try {
            string = new String(b, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return string;
    }
	
	public static <T> T fromJson(String json, Class<T> type) {
		
		return fromJson(json, type, false);
	}
	
	/**
	 * Parses an object from JSON.
	 * @param json the JSON to read
	 * @param type the type of the root object
	 * @param readTypesDynamically set to true if types should be read from 
	 * json and supplied implementations should be used
	 * @return the parsed object, or null if the JSON is empty, cannot be read
	 * or does not yield an object of exactly the given type
	 */
	public static <T> T fromJson(String json, Class<T> type, boolean readTypesDynamically) {

		// Null or empty input returns null without opening a reader.
		if (json == null || json.length() == 0) {
			return null;
		}

		T object = null;
		try {
			ByteArrayInputStream bas = new ByteArrayInputStream(
					json.getBytes("UTF-8"));
			JsonReader reader = null;
			
			reader = new JsonReader(bas);
			object = reader.read(type, readTypesDynamically);
			reader.close();
			// Only an object of exactly the requested class is returned. A subclass instance, such
			// as one chosen when readTypesDynamically is true, yields null.
			if (object != null && (type.equals(object.getClass()))) {
				return object;
			}
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JsonException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}

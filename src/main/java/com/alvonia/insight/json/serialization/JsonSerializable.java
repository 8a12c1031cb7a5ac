package com.alvonia.insight.json.serialization;

import com.alvonia.insight.json.JsonException;
import com.alvonia.insight.json.JsonReader;
import com.alvonia.insight.json.JsonWriter;

/**
 * An object that writes and reads its own fields; the braces around them are the writer's and
 * the reader's.
 */
public interface JsonSerializable {

	void writeJson(JsonWriter writer) throws JsonException;

	void readJson(JsonReader reader) throws JsonException;
}

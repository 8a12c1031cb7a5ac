package com.alvonia.insight.json;

/**
 * Thrown when an object cannot be written as JSON or JSON cannot be read into an object.
 */
public class JsonException extends Exception {

	public JsonException(String message) {
		super(message);
	}
}

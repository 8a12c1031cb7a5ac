package com.alvonia.insight.utils;

public class StringUtils {

	/**
	 * Null becomes "", other text loses leading and trailing white space.
	 */
	public static String getCleanString(String text) {
		return text == null ? "" : text.trim();
	}
}

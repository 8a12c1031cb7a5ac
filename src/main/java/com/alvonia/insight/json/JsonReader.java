package com.alvonia.insight.json;

import com.alvonia.insight.json.serialization.JsonSerializable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads UTF-8 JSON into objects of a given class: public instance fields by name (unknown fields
 * are skipped), JsonSerializable objects by their own readJson, enums by name, arrays as lists.
 */
public class JsonReader {

	private final InputStream in;
	private String text;
	private int pos;
	// One entry per open object: true once a field was read, so the next is after a comma
	private final List<Boolean> open = new ArrayList<Boolean>();

	public JsonReader(InputStream stream) {
		in = stream;
	}

	/**
	 * Reads one value of the given type. Types are taken from the given class alone, so
	 * readTypesDynamically has nothing to choose from here.
	 */
	@SuppressWarnings("unchecked")
	public <T> T read(Class<T> type, boolean readTypesDynamically) throws JsonException {
		Object value = readObject(type);
		skipSpace();
		if (pos != text.length()) {
			throw new JsonException("Eror on reading: trailing characters at " + pos);
		}
		return (T) value;
	}

	/**
	 * Reads the next field name of the object being read, with its colon.
	 */
	public String readFieldName() throws JsonException {
		load();
		int last = open.size() - 1;
		if (last >= 0 && open.get(last)) {
			expect(',');
		}
		if (last >= 0) {
			open.set(last, true);
		}
		String name = readString();
		expect(':');
		return name;
	}

	public Object readObject(Class<?> type) throws JsonException {
		load();
		skipSpace();
		if (text.startsWith("null", pos)) {
			pos += 4;
			return null;
		}
		if (type == String.class) {
			return readString();
		}
		if (type.isEnum()) {
			return enumValue(type, readString());
		}
		if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(readToken());
		}
		if (type.isPrimitive() || Number.class.isAssignableFrom(type)) {
			return number(type, readToken());
		}
		if (type.isArray()) {
			List<Object> items = new ArrayList<Object>();
			expect('[');
			skipSpace();
			if (!peek(']')) {
				do {
					items.add(readObject(type.getComponentType()));
				} while (accept(','));
			}
			expect(']');
			Object array = Array.newInstance(type.getComponentType(), items.size());
			for (int i = 0; i < items.size(); i++) {
				Array.set(array, i, items.get(i));
			}
			return array;
		}
		Object object = newInstance(type);
		expect('{');
		open.add(false);
		if (object instanceof JsonSerializable) {
			((JsonSerializable) object).readJson(this);
		} else {
			skipSpace();
			while (!peek('}')) {
				String name = readFieldName();
				Field field = findField(type, name);
				if (field == null) {
					skipValue();
				} else {
					try {
						field.set(object, readObject(field.getType()));
					} catch (IllegalAccessException e) {
						throw new JsonException("Eror on reading field " + name + ": " + e);
					}
				}
				skipSpace();
			}
		}
		open.remove(open.size() - 1);
		expect('}');
		return object;
	}

	public void close() throws IOException {
		in.close();
	}

	private void load() throws JsonException {
		if (text != null) {
			return;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				bytes.write(buf, 0, n);
			}
			text = new String(bytes.toByteArray(), "UTF-8");
		} catch (IOException e) {
			throw new JsonException("Eror on reading: " + e);
		}
	}

	private static Field findField(Class<?> type, String name) {
		try {
			Field field = type.getField(name);
			return Modifier.isStatic(field.getModifiers()) ? null : field;
		} catch (NoSuchFieldException e) {
			return null;
		}
	}

	private static Object newInstance(Class<?> type) throws JsonException {
		try {
			java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (Exception e) {
			throw new JsonException("Eror on reading: cannot create " + type.getName() + ": " + e);
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object enumValue(Class<?> type, String name) throws JsonException {
		try {
			return Enum.valueOf((Class<? extends Enum>) type, name);
		} catch (IllegalArgumentException e) {
			throw new JsonException("Eror on reading: unknown " + type.getSimpleName() + " " + name);
		}
	}

	private static Object number(Class<?> type, String token) throws JsonException {
		try {
			if (type == int.class || type == Integer.class) return Integer.valueOf(token);
			if (type == long.class || type == Long.class) return Long.valueOf(token);
			if (type == double.class || type == Double.class) return Double.valueOf(token);
			if (type == float.class || type == Float.class) return Float.valueOf(token);
			if (type == short.class || type == Short.class) return Short.valueOf(token);
			if (type == byte.class || type == Byte.class) return Byte.valueOf(token);
		} catch (NumberFormatException e) {
			throw new JsonException("Eror on reading: bad number " + token);
		}
		throw new JsonException("Eror on reading: unsupported type " + type.getName());
	}

	private void skipValue() throws JsonException {
		skipSpace();
		if (peek('"')) {
			readString();
		} else if (peek('{') || peek('[')) {
			int depth = 0;
			do {
				char c = next();
				if (c == '"') {
					pos--;
					readString();
				} else if (c == '{' || c == '[') {
					depth++;
				} else if (c == '}' || c == ']') {
					depth--;
				}
			} while (depth > 0);
		} else {
			readToken();
		}
	}

	private String readString() throws JsonException {
		expect('"');
		StringBuilder sb = new StringBuilder();
		char c;
		while ((c = next()) != '"') {
			if (c == '\\') {
				c = next();
				switch (c) {
					case 'n': sb.append('\n'); break;
					case 't': sb.append('\t'); break;
					case 'r': sb.append('\r'); break;
					case 'b': sb.append('\b'); break;
					case 'f': sb.append('\f'); break;
					case 'u':
						if (pos + 4 > text.length()) {
							throw new JsonException("Eror on reading: bad escape");
						}
						sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
						pos += 4;
						break;
					default: sb.append(c);
				}
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private String readToken() throws JsonException {
		skipSpace();
		int start = pos;
		while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) < 0) {
			pos++;
		}
		if (start == pos) {
			throw new JsonException("Eror on reading: value expected at " + pos);
		}
		return text.substring(start, pos);
	}

	private void skipSpace() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	private boolean peek(char c) {
		skipSpace();
		return pos < text.length() && text.charAt(pos) == c;
	}

	private boolean accept(char c) {
		if (peek(c)) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(char c) throws JsonException {
		if (!accept(c)) {
			throw new JsonException("Eror on reading: '" + c + "' expected at " + pos);
		}
	}

	private char next() throws JsonException {
		if (pos >= text.length()) {
			throw new JsonException("Eror on reading: unexpected end");
		}
		return text.charAt(pos++);
	}
}

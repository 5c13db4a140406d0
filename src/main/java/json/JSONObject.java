package json;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A JSON object: keys in the order they were put, values are null, Boolean, Number, String,
 * JSONObject or JSONArray. It is a raw map so that objects whose values are all strings can be
 * handed on as Map&lt;String, String&gt; (see stringValues()).
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class JSONObject extends LinkedHashMap {

	/**
	 * Reads one JSON object from the text; anything but white space after it is an error.
	 */
	public static JSONObject parse(String text) {
		JSONParser parser = new JSONParser(text);
		Object value = parser.readValue();
		// A top-level array, string or number is refused, and so is trailing text, e.g. "{} x".
		if (!(value instanceof JSONObject) || !parser.atEnd()) {
			throw new IllegalArgumentException("Not a JSON object: " + text);
		}
		return (JSONObject) value;
	}

	/**
	 * Null when the key is absent or holds null.
	 */
	public String getString(String key) {
		// Throws ClassCastException when the value is not a string.
		return (String) get(key);
	}

	/**
	 * False when the key is absent.
	 */
	public boolean getBoolean(String key) {
		// Also false for any value that is not a Boolean, e.g. the string "true".
		return Boolean.TRUE.equals(get(key));
	}

	/**
	 * 0 when the key is absent.
	 */
	public int getInt(String key) {
		Number value = (Number) get(key);
		// Fractions are cut off, e.g. 2.9 gives 2. A Long beyond int range keeps only its low 32
		// bits.
		return value != null ? value.intValue() : 0;
	}

	/**
	 * The constant of the given enum named by the string value, ignoring case; null when absent.
	 */
	public <E extends Enum<E>> E getEnum(String key, Class<E> type) {
		String value = getString(key);
		// Locale.ROOT keeps the upper-casing the same in every default locale. A name that is not
		// a constant throws IllegalArgumentException.
		return value != null ? Enum.valueOf(type, value.toUpperCase(Locale.ROOT)) : null;
	}

	/**
	 * Null when the key is absent.
	 */
	public JSONObject getObjectOptional(String key) {
		return (JSONObject) get(key);
	}

	/**
	 * Null when the key is absent.
	 */
	public JSONArray getArray(String key) {
		return (JSONArray) get(key);
	}

	/**
	 * A copy in which every value that is not null is a string: strings as they are, anything else
	 * as its JSON text.
	 */
	public JSONObject stringValues() {
		JSONObject copy = new JSONObject();
		for (Map.Entry<?, ?> entry : ((Map<?, ?>) this).entrySet()) {
			Object value = entry.getValue();
			// Nested objects and arrays become their JSON text, e.g. [1,2] becomes the string
			// "[1,2]". A number 5 becomes "5".
			copy.put(entry.getKey(), value instanceof String || value == null ? value : toString(value));
		}
		return copy;
	}

	/**
	 * The object as JSON text.
	 */
	@Override
	public String toString() {
		return toString(this);
	}

	// Package-private so that JSONArray writes itself the same way.
	static String toString(Object value) {
		StringBuilder out = new StringBuilder();
		write(value, out);
		return out.toString();
	}

	private static void write(Object value, StringBuilder out) {
		// Maps and collections are tested first, so nested JSONObject and JSONArray values are
		// written as structures.
		if (value instanceof Map) {
			out.append('{');
			String separator = "";
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				out.append(separator);
				// Keys that are not strings go through String.valueOf, so a null key is written as
				// "null".
				quote(String.valueOf(entry.getKey()), out);
				out.append(':');
				write(entry.getValue(), out);
				separator = ",";
			}
			out.append('}');
		} else if (value instanceof Collection) {
			out.append('[');
			String separator = "";
			for (Object element : (Collection<?>) value) {
				out.append(separator);
				write(element, out);
				separator = ",";
			}
			out.append(']');
		} else if (value == null || value instanceof Number || value instanceof Boolean) {
			// null, booleans and numbers are written bare through their toString, e.g. 1.0 stays
			// 1.0.
			out.append(value);
		} else {
			// Strings, and anything else (such as enum constants) by its toString()
			quote(value.toString(), out);
		}
	}

	private static void quote(String s, StringBuilder out) {
		out.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': out.append("\\\""); break;
			case '\\': out.append("\\\\"); break;
			case '\n': out.append("\\n"); break;
			case '\r': out.append("\\r"); break;
			case '\t': out.append("\\t"); break;
			case '\b': out.append("\\b"); break;
			case '\f': out.append("\\f"); break;
			default:
				if (c < 0x20) {
					out.append(String.format("\\u%04x", (int) c));
				} else {
					out.append(c);
				}
			}
		}
		out.append('"');
	}
}

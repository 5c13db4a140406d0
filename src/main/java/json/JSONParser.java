/*
 * Parses JSON text by recursive descent with a single cursor, pos. readValue picks a branch from
 * the next character, calls itself for members and elements, and leaves pos just past what it
 * consumed. JSONObject.parse calls readValue once and then atEnd to reject trailing text. Every
 * error is an IllegalArgumentException that names the cursor position.
 */
package json;

/**
 * Reads JSON text into JSONObject, JSONArray, String, Boolean, Integer, Long, Double and null.
 */
class JSONParser {

	private final String text;
	private int pos;

	JSONParser(String text) {
		this.text = text;
	}

	boolean atEnd() {
		skipWhiteSpace();
		return pos == text.length();
	}

	@SuppressWarnings("unchecked")
	Object readValue() {
		skipWhiteSpace();
		char c = peek();
		if (c == '{') {
			pos++;
			JSONObject object = new JSONObject();
			if (!skip('}')) {
				do {
					skipWhiteSpace();
					if (peek() != '"') {
						throw error("key expected");
					}
					String key = readString();
					expect(':');
					// A repeated key keeps its first position but takes the last value, because
					// put replaces the entry in place.
					object.put(key, readValue());
				} while (skip(','));
				expect('}');
			}
			return object;
		} else if (c == '[') {
			pos++;
			JSONArray array = new JSONArray();
			if (!skip(']')) {
				do {
					array.add(readValue());
				} while (skip(','));
				expect(']');
			}
			return array;
		} else if (c == '"') {
			return readString();
		} else if (text.startsWith("true", pos)) {
			pos += 4;
			return Boolean.TRUE;
		} else if (text.startsWith("false", pos)) {
			pos += 5;
			return Boolean.FALSE;
		} else if (text.startsWith("null", pos)) {
			pos += 4;
			return null;
		} else if (c == '-' || c >= '0' && c <= '9') {
			return readNumber();
		}
		throw error("value expected");
	}

	private Object readNumber() {
		int begin = pos;
		boolean integer = true;
		while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
			// Only digits and minus keep the number integral; a dot, exponent or plus makes it a
			// Double, so 1e3 gives 1000.0.
			integer &= Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '-';
			pos++;
		}
		String number = text.substring(begin, pos);
		try {
			if (integer) {
				long value = Long.parseLong(number);
				// 42 becomes an Integer, 3000000000 a Long; a lone minus fails to parse and
				// becomes bad number.
				return value == (int) value ? Integer.valueOf((int) value) : Long.valueOf(value);
			}
			return Double.valueOf(number);
		} catch (NumberFormatException e) {
			// Moves the cursor back so that the error reports where the number began.
			pos = begin;
			throw error("bad number");
		}
	}

	private String readString() {
		pos++; // the opening quote
		StringBuilder s = new StringBuilder();
		while (true) {
			// An unterminated string ends here, with peek's unexpected end.
			char c = next();
			if (c == '"') {
				return s.toString();
			} else if (c != '\\') {
				s.append(c);
				continue;
			}
			c = next();
			switch (c) {
			case 'n': s.append('\n'); break;
			case 'r': s.append('\r'); break;
			case 't': s.append('\t'); break;
			case 'b': s.append('\b'); break;
			case 'f': s.append('\f'); break;
			case 'u':
				if (pos + 4 > text.length()) {
					throw error("bad escape");
				}
				try {
					// Each escape gives one UTF-16 unit, so a surrogate pair arrives as two
					// escapes and joins in the builder.
					s.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
				} catch (NumberFormatException e) {
					throw error("bad escape");
				}
				pos += 4;
				break;
			case '"': case '\\': case '/': s.append(c); break;
			default: throw error("bad escape");
			}
		}
	}

	private char next() {
		char c = peek();
		pos++;
		return c;
	}

	private char peek() {
		if (pos >= text.length()) {
			throw error("unexpected end");
		}
		return text.charAt(pos);
	}

	private boolean skip(char c) {
		skipWhiteSpace();
		if (pos < text.length() && text.charAt(pos) == c) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(char c) {
		if (!skip(c)) {
			throw error("'" + c + "' expected");
		}
	}

	private void skipWhiteSpace() {
		while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0) {
			pos++;
		}
	}

	private IllegalArgumentException error(String message) {
		return new IllegalArgumentException("JSON: " + message + " at " + pos);
	}
}

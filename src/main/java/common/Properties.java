package common;

/**
 * Settings kept as text, with helpers that read numbers.
 */
public class Properties extends java.util.Properties {
	private static final long serialVersionUID = 1L;

	/**
	 * @throws NumberFormatException if key has no value or its value is no number
	 */
	public int getInt(String key) {
		// Integer.parseInt throws NumberFormatException on null too, so a missing key fails like a
		// bad number.
		return Integer.parseInt(getProperty(key));
	}

	/**
	 * @return the value of key, or defaultValue if key has no value or its value is no number
	 */
	public int getInt(String key, int defaultValue) {
		try {
			return getInt(key);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * @return the comma-separated numbers (decimal, or hex after 0x) of key, or null if key has no value
	 * @throws NumberFormatException if one of them is no number
	 */
	public int[] getInts(String key) {
		String value = getProperty(key);
		// Integer.decode also reads # as hex and a leading 0 as octal, e.g. "10, 0x10, 010" gives
		// {10, 16, 8}; an empty value throws.
		return value == null ? null : java.util.Arrays.stream(value.split(",")).mapToInt(number -> Integer.decode(number.trim())).toArray();
	}
}

package assembler.rgbds;

import java.util.HashMap;
import java.util.Map;

/**
 * A character map of RGBDS: sequences of characters that strings are encoded with, each as one character.
 */
public class RGBDSCharmap {

	private final Map<String, Character> map = new HashMap<String, Character>();
	/**
	 * Length of the longest sequence put, which bounds how far map looks ahead at each position.
	 */
	private int longest;

	/**
	 * Creates a charmap holding the mappings of the given one, if any.
	 */
	public RGBDSCharmap(RGBDSCharmap base) {
		if (base != null) {
			map.putAll(base.map);
			longest = base.longest;
		}
	}

	public void put(String sequence, char value) {
		map.put(sequence, value);
		longest = Math.max(longest, sequence.length());
	}

	/**
	 * Maps the given text, replacing the longest mapped sequence at each position by its character. Escape sequences
	 * such as \n are kept as they are.
	 */
	public String map(String text) {
		if (map.isEmpty())
			return text;
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length();) {
			// A backslash and the character after it are copied unmapped; a trailing backslash
			// goes through the normal lookup.
			if (text.charAt(i) == '\\' && i + 1 < text.length()) {
				sb.append(text, i, i + 2);
				i += 2;
				continue;
			}
			int length = Math.min(longest, text.length() - i);
			Character value = null;
			// Longest candidate first: with "AB" and "A" mapped, "ABC" gives the value of "AB",
			// then "C".
			for (; length > 0 && (value = map.get(text.substring(i, i + length))) == null; length--)
				;
			if (value != null) {
				sb.append(value.charValue());
				i += length;
			} else
				sb.append(text.charAt(i++));
		}
		return sb.toString();
	}
}

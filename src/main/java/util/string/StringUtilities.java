package util.string;

/**
 * Static helpers that work on any {@link CharSequence} the way the
 * same-named methods of {@link String} do, without turning the sequence
 * into a String first. Sequences they return are {@link SubCharSequence}s,
 * so they can be used as keys of maps whose keys are SubCharSequences.
 */
public final class StringUtilities {
	private StringUtilities() {
	}

	/**
	 * @return true if s is null or has no characters
	 */
	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	/**
	 * @return the characters of s from beginIndex to its end
	 */
	public static SubCharSequence subSequence(CharSequence s, int beginIndex) {
		return SubCharSequence.from(s, beginIndex, s.length());
	}

	/**
	 * @return the characters of s from beginIndex up to, not including, endIndex
	 */
	public static SubCharSequence subSequence(CharSequence s, int beginIndex, int endIndex) {
		return SubCharSequence.from(s, beginIndex, endIndex);
	}

	/**
	 * Like {@link String#trim()}: removes leading and trailing characters up to ' '.
	 */
	public static SubCharSequence trim(CharSequence s) {
		int begin = 0, end = s.length();
		// Every char up to ' ', control characters included, counts as space, but no Unicode space
		// above it.
		while (begin < end && s.charAt(begin) <= ' ') {
			begin++;
		}
		// end > begin keeps an all-space input from being scanned twice; it then yields an empty
		// sequence.
		while (end > begin && s.charAt(end - 1) <= ' ') {
			end--;
		}
		return SubCharSequence.from(s, begin, end);
	}

	/**
	 * @return a new sequence holding the characters of a followed by those of b
	 */
	public static SubCharSequence concat(CharSequence a, CharSequence b) {
		// Copied into a new String, so later changes to a mutable a or b do not show in the
		// result.
		return SubCharSequence.from(new StringBuilder(a.length() + b.length()).append(a).append(b).toString());
	}

	public static boolean equalsIgnoreCase(CharSequence a, CharSequence b) {
		if (a == null || b == null) {
			// Two nulls are equal; null and non-null are not.
			return a == b;
		}
		// The length check comes first because regionMatchesIgnoreCase does no bounds checks of
		// its own.
		return a.length() == b.length() && regionMatchesIgnoreCase(a, 0, b);
	}

	public static boolean startsWithIgnoreCase(CharSequence s, CharSequence prefix) {
		return startsWithIgnoreCase(s, prefix, 0);
	}

	/**
	 * @return true if prefix occurs in s at offset, ignoring case
	 */
	public static boolean startsWithIgnoreCase(CharSequence s, CharSequence prefix, int offset) {
		// A negative offset or a prefix running past the end gives false instead of an exception.
		return offset >= 0 && offset + prefix.length() <= s.length() && regionMatchesIgnoreCase(s, offset, prefix);
	}

	/**
	 * @return true if all of t occurs in s at offset, ignoring case; s must be long enough
	 */
	private static boolean regionMatchesIgnoreCase(CharSequence s, int offset, CharSequence t) {
		for (int i = 0; i < t.length(); i++) {
			char c1 = s.charAt(offset + i);
			char c2 = t.charAt(i);
			if (c1 != c2) {
				// Comparing upper case and then the lower case of that covers letters whose upper
				// cases differ but lower cases match.
				char u1 = Character.toUpperCase(c1);
				char u2 = Character.toUpperCase(c2);
				if (u1 != u2 && Character.toLowerCase(u1) != Character.toLowerCase(u2)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Exact char comparison; the caller keeps offset + t.length() within s.
	 */
	private static boolean regionMatches(CharSequence s, int offset, CharSequence t) {
		for (int i = 0; i < t.length(); i++) {
			if (s.charAt(offset + i) != t.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	public static int indexOf(CharSequence s, char c) {
		return indexOf(s, c, 0);
	}

	/**
	 * @return the index of the first c at or after fromIndex, or -1
	 */
	public static int indexOf(CharSequence s, char c, int fromIndex) {
		// A negative fromIndex counts as 0; one at or past the end finds nothing.
		for (int i = Math.max(0, fromIndex); i < s.length(); i++) {
			if (s.charAt(i) == c) {
				return i;
			}
		}
		return -1;
	}

	public static int indexOf(CharSequence s, CharSequence str) {
		return indexOf(s, str, 0);
	}

	/**
	 * @return the index of the first occurrence of str starting at or after fromIndex, or -1
	 */
	public static int indexOf(CharSequence s, CharSequence str, int fromIndex) {
		// Stops at the last start where str still fits; an empty str matches at fromIndex, clamped
		// to 0, if that is within s.
		for (int i = Math.max(0, fromIndex); i <= s.length() - str.length(); i++) {
			if (regionMatches(s, i, str)) {
				return i;
			}
		}
		return -1;
	}

	public static int indexOfIgnoreCase(CharSequence s, CharSequence str) {
		return indexOfIgnoreCase(s, str, 0);
	}

	public static int indexOfIgnoreCase(CharSequence s, CharSequence str, int fromIndex) {
		for (int i = Math.max(0, fromIndex); i <= s.length() - str.length(); i++) {
			if (regionMatchesIgnoreCase(s, i, str)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return the index of the last c, or -1
	 */
	public static int lastIndexOf(CharSequence s, char c) {
		for (int i = s.length() - 1; i >= 0; i--) {
			if (s.charAt(i) == c) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return the index of the last occurrence of str starting at or before fromIndex, or -1
	 */
	public static int lastIndexOf(CharSequence s, CharSequence str, int fromIndex) {
		// Starts at the last place str fits. Example: s of length 10, str of length 3, fromIndex
		// 20: the search begins at 7. A negative fromIndex finds nothing.
		for (int i = Math.min(fromIndex, s.length() - str.length()); i >= 0; i--) {
			if (regionMatches(s, i, str)) {
				return i;
			}
		}
		return -1;
	}

	public static int lastIndexOfIgnoreCase(CharSequence s, CharSequence str) {
		// s.length() makes the search start at the last place str fits.
		return lastIndexOfIgnoreCase(s, str, s.length());
	}

	/**
	 * @return the index of the last occurrence of str starting at or before
	 *         fromIndex, ignoring case, or -1
	 */
	public static int lastIndexOfIgnoreCase(CharSequence s, CharSequence str, int fromIndex) {
		for (int i = Math.min(fromIndex, s.length() - str.length()); i >= 0; i--) {
			if (regionMatchesIgnoreCase(s, i, str)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return the number of occurrences of str in s that do not overlap
	 */
	public static int count(CharSequence s, CharSequence str) {
		int n = 0;
		// Each search resumes past the whole match: "aa" counts 2 in "aaaa". The step is at least
		// 1, so an empty str counts s.length() + 1 instead of looping forever.
		for (int i = indexOf(s, str); i >= 0; i = indexOf(s, str, i + Math.max(1, str.length()))) {
			n++;
		}
		return n;
	}

	/**
	 * @return the number of escape sequences in s, that is of backslashes
	 *         that escape the character after them
	 * @see #countEscapedChars(CharSequence, int, int)
	 */
	public static int countEscapedChars(CharSequence s) {
		return countEscapedChars(s, 0, s.length());
	}

	/**
	 * Counts the escape sequences from beginIndex up to endIndex. A backslash
	 * escapes the character after it, so "\\" counts once and the backslash
	 * it escapes starts no sequence.
	 */
	public static int countEscapedChars(CharSequence s, int beginIndex, int endIndex) {
		int n = 0;
		for (int i = beginIndex; i < endIndex; i++) {
			if (s.charAt(i) == '\\') {
				n++;
				// Skips the escaped char, so backslash, backslash, n counts 1. A backslash at
				// endIndex - 1 still counts, though the char it escapes lies outside the range.
				i++;
			}
		}
		return n;
	}
}

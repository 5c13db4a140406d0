package sdcc.cdb;

/**
 * One line of an SDCC debug file (.cdb), made by CDBParser from the text after its kind letter and colon.
 */
public abstract class Record {

	/**
	 * Returns the index of the parenthesis that closes the one at the given index.
	 */
	static int closingParenthesis(String s, int open) {
		int depth = 0;
		// open must point at a '('. The count returns to 0 only at its match, e.g. "(a(b)c)" from
		// 0 gives 6.
		for (int i = open; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '(') {
				depth++;
			} else if (c == ')' && --depth == 0) {
				return i;
			}
		}
		throw new IllegalArgumentException("Missing ')' in " + s);
	}
}

package assembler.parsers;

/**
 * Thrown when a line of assembly source code cannot be assembled.
 */
@SuppressWarnings("serial")
public class ParseException extends Exception {

	/**
	 * The message says why the line could not be assembled.
	 */
	public ParseException(String message) {
		super(message);
	}
}

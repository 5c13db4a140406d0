package sdcc.cdb;

/**
 * A line of a debug file that could not be read, with the reason.
 */
public class InvalidRecord extends Record {

	private final String line;
	private final String message;

	/**
	 * Neither argument is checked, so a null line or message is kept as given.
	 */
	public InvalidRecord(String line, String message) {
		this.line = line;
		this.message = message;
	}

	public String getLine() {
		return line;
	}

	public String getMessage() {
		return message;
	}
}

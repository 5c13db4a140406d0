package assembler;

/**
 * Thrown to cancel a long running analysis; the parsers always pass it on.
 */
@SuppressWarnings("serial")
public class AbortException extends RuntimeException {

	/**
	 * Unchecked, so it passes through methods that declare no exceptions.
	 */
	public AbortException(String message) {
		super(message);
	}
}

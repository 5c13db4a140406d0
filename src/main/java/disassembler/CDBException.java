package disassembler;

/**
 * Thrown when the SDCC debug file of a program can't be used.
 */
public class CDBException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * The message says why the debug file can't be used.
	 */
	public CDBException(String message) {
		super(message);
	}
}

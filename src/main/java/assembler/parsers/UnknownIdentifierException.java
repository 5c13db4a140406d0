package assembler.parsers;

/**
 * Thrown by an {@link ExpressionEvaluator} for an identifier it does not know, such as a label that is defined further down.
 */
@SuppressWarnings("serial")
public class UnknownIdentifierException extends Exception {

	/**
	 * The message is the identifier that is not known.
	 */
	public UnknownIdentifierException(String identifier) {
		super(identifier);
	}
}

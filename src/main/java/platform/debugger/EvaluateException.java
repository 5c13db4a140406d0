package platform.debugger;

/**
 * Thrown when an expression cannot be evaluated, for reasons other than an unknown identifier.
 */
@SuppressWarnings("serial")
public class EvaluateException extends RuntimeException {

	/**
	 * Unchecked, so it passes through callers that declare only the parse and unknown-variable
	 * exceptions.
	 */
	public EvaluateException(String message) {
		super(message);
	}
}

package expressions;

/**
 * Thrown when an expression could not be tokenized or parsed.
 */
public class ParseException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new parse exception.
     *
     * @param message the description of the error
     */
    public ParseException(String message) {
        super(message);
    }

    /**
     * Creates a new parse exception that names the expression the cause occurred in.
     *
     * @param cause the parse error found in a part of the expression
     * @param expression the full text of the expression
     */
    public ParseException(ParseException cause, CharSequence expression) {
        // The cause is kept so its stack stays reachable. The message reads, for example, "Error
        // in expression 1+: ...".
        super("Error in expression " + expression + ": " + cause.getMessage(), cause);
    }
}

package expressions;

/**
 * Thrown when an expression refers to a variable that is not defined.
 */
public class UnknownVariableException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new exception for the specified variable.
     *
     * @param name the name of the unknown variable
     */
    public UnknownVariableException(String name) {
        // The message carries the name, for example "Unknown variable: foo".
        super("Unknown variable: " + name);
    }
}

package expressions;

/**
 * This interface provides the functions that expressions can call.
 */
public interface FunctionProvider {

    /**
     * Determines whether a function always returns the same value for the same arguments.
     *
     * @param name the name of the function
     * @return <code>true</code> if calls of the function with constant arguments are constant
     */
    boolean isConstant(String name);

    /**
     * Determines whether a function returns a boolean value.
     *
     * @param name the name of the function
     * @return <code>true</code> if the function returns a boolean
     */
    boolean isBoolean(String name);

    /**
     * Calls a function.
     *
     * @param name the name of the function
     * @param args the values of the arguments
     * @return the result of the call
     */
    int call(String name, int[] args);
}

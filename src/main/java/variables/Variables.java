package variables;

/**
 * Groups related {@link Variable} objects.
 */
public interface Variables {

	/**
	 * Returns the available variable scopes.
	 * 
	 * @return An array of variable scope names.
	 */
	String[] getScopes();

	/**
	 * Returns all the variables of a given scope index.  For lazy fetching see the method
	 * {@link Variable#getVariables()}.
	 * 
	 * @param scope the scope index.  The method {@link #getScopes()} will return an array of
	 * possible scopes.
	 * @return An array of variable objects for the given scope.
	 */
	Variable[] getVariables(int scope);

	/**
	 * Returns all the variables of a given scope.  For lazy fetching see the method
	 * {@link Variable#getVariables()}.
	 * 
	 * @param scope The implementation defined scope name.  The method {@link #getScopes()}
	 * will return an array of possible scopes.
	 * @return An array of variable objects for the given scope.
	 */
	Variable[] getVariables(String scope);

	/**
	 * Parses an expression into a value for the given variable.
	 * 
	 * @param self the variable the value is parsed for.
	 * @param name the expression to parse.
	 * @return The value of the expression.
	 */
	long parseValue(Variable self, String name);

}

package platform.debugger;

import expressions.ParseException;
import expressions.UnknownVariableException;

/**
 * Evaluates the address and end expressions of breakpoints.
 */
public interface ExpressionEvaluator {

	/**
	 * Returns the value as an int; an unknown name is reported by UnknownVariableException rather
	 * than by EvaluateException.
	 */
	public int evaluate(String expression) throws ParseException, UnknownVariableException;

	/**
	 * Tells whether the expression names any variable or label, which makes its value depend on
	 * more than its text.
	 */
	public boolean hasVariables(String expression);
}

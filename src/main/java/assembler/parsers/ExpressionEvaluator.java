package assembler.parsers;

/**
 * Evaluates the expressions found in assembly source code, such as operands and directive arguments.
 */
public interface ExpressionEvaluator {

	/**
	 * Returns the value of the given expression.
	 *
	 * @param text the expression
	 * @return its value
	 * @throws UnknownIdentifierException if the expression names an identifier that is not known (yet)
	 */
	int evaluate(CharSequence text) throws UnknownIdentifierException;
}

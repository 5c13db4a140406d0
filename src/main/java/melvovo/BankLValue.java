package melvovo;

import expressions.Expression;

/**
 * The bank mapped at an address, as the target of a set command.
 */
public class BankLValue implements LValue {
	private final Expression expression;

	/**
	 * @param expression the address whose bank is set
	 */
	public BankLValue(Expression expression) {
		this.expression = expression;
	}

	/**
	 * Returns the address whose bank the command changes, not the new bank value.
	 */
	public Expression getExpression() {
		return expression;
	}
}

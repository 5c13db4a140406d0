package melvovo.commands;

import expressions.Expression;

import melvovo.LValue;

/**
 * Sets a variable, register, bank or memory location to the value of an expression.
 */
public class SetCommand extends BasicCommand {
	/**
	 * The target's class, variable, bank or memory, decides how the value is stored.
	 */
	private final LValue lvalue;
	private final Expression expression;

	public SetCommand(LValue lvalue, Expression expression) {
		super(CommandKeyword.SET);
		this.lvalue = lvalue;
		this.expression = expression;
	}

	public LValue getLvalue() {
		return lvalue;
	}

	public Expression getExpression() {
		return expression;
	}
}

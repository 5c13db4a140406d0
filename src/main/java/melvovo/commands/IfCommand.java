package melvovo.commands;

import expressions.Expression;

/**
 * Skips the next command unless its condition holds.
 */
public class IfCommand extends BasicCommand {
	/**
	 * Only the next command depends on it; later commands run either way.
	 */
	private final Expression condition;

	public IfCommand(Expression condition) {
		super(CommandKeyword.IF);
		this.condition = condition;
	}

	public Expression getCondition() {
		return condition;
	}
}

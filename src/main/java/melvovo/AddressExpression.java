package melvovo;

import expressions.Expression;

/**
 * An address of a command that is evaluated when the command is performed.
 */
public class AddressExpression {
	/**
	 * Null when the command gives no bank. getBank passes that null on.
	 */
	private final Expression bank;
	private final Expression address;

	/**
	 * @param bank the expression of the bank or <code>null</code> if no bank is given
	 * @param address the expression of the address
	 */
	public AddressExpression(Expression bank, Expression address) {
		this.bank = bank;
		this.address = address;
	}

	public Expression getBank() {
		return bank;
	}

	public Expression getAddress() {
		return address;
	}
}

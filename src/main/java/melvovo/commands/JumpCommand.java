package melvovo.commands;

import melvovo.AddressExpression;

/**
 * Sets the program counter, after mapping the given bank if there is one.
 */
public class JumpCommand extends BasicCommand {
	/**
	 * Holds the bank as well as the address, so one command can map and jump.
	 */
	private final AddressExpression address;

	public JumpCommand(AddressExpression address) {
		super(CommandKeyword.JUMP);
		this.address = address;
	}

	public AddressExpression getAddress() {
		return address;
	}
}

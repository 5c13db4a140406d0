package melvovo;

import disassembler.Symbols;

import java.util.Map;

import melvovo.commands.Command;

/**
 * An action of a debug file: the commands that are performed when its condition is met.
 */
public class Action {
	private final Condition condition;
	private final Command[] commands;
	private final int radix;
	private final boolean signedness;
	private final Map<String, Symbols.Symbol> locals;

	/**
	 * @param condition when the action is performed
	 * @param commands the commands
	 * @param radix the default radix of the action's numbers and output
	 * @param signedness true if values are signed
	 * @param locals the local symbols visible to the action
	 */
	public Action(Condition condition, Command[] commands, int radix, boolean signedness, Map<String, Symbols.Symbol> locals) {
		// The array and map are kept as given, so later changes by the caller show through the
		// getters.
		this.condition = condition;
		this.commands = commands;
		this.radix = radix;
		this.signedness = signedness;
		this.locals = locals;
	}

	public Condition getCondition() {
		return condition;
	}

	public Command[] getCommands() {
		// Returns the array itself, so changes to it change the action.
		return commands;
	}

	public int getRadix() {
		return radix;
	}

	public boolean getSignedness() {
		return signedness;
	}

	public Map<String, Symbols.Symbol> getLocals() {
		return locals;
	}
}

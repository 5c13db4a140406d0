package melvovo.commands;

/**
 * A command of an action of a debug file.
 */
public interface Command {
	/**
	 * Lets callers switch on the keyword instead of testing the command's class.
	 */
	CommandKeyword getKeyword();
}

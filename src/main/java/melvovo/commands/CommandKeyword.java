package melvovo.commands;

/**
 * The keywords of the commands of debug files.
 */
public enum CommandKeyword {
	/**
	 * Each command subclass passes its own constant to BasicCommand.
	 */
	DONE, BREAK, RESET, NOP, ELSE, MESSAGE, ALERT, JUMP, SET, ENABLE, DISABLE, TOGGLE, SKIP, IF
}

package melvovo.commands;

/**
 * Prints a message. The message may contain expressions in braces.
 */
public class MessageCommand extends BasicCommand {
	/**
	 * Stored as given, with its braced expressions not yet evaluated.
	 */
	private final String message;

	public MessageCommand(String message) {
		super(CommandKeyword.MESSAGE);
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}

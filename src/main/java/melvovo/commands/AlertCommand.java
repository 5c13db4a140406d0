package melvovo.commands;

/**
 * Shows an alert. The message may contain expressions in braces.
 */
public class AlertCommand extends BasicCommand {
	/**
	 * Stored as given, with its braced expressions not yet evaluated.
	 */
	private final String message;

	public AlertCommand(String message) {
		super(CommandKeyword.ALERT);
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}

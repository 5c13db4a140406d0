package melvovo.commands;

/**
 * Skips the given number of the following commands.
 */
public class SkipCommand extends BasicCommand {
	/**
	 * Number of following commands passed over, counted from the one after this.
	 */
	private final int amount;

	public SkipCommand(int amount) {
		super(CommandKeyword.SKIP);
		this.amount = amount;
	}

	public int getAmount() {
		return amount;
	}
}

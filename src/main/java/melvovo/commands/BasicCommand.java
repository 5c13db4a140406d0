package melvovo.commands;

/**
 * A command that is given by its keyword alone, and the base of the commands with arguments.
 */
public class BasicCommand implements Command {
	private final CommandKeyword keyword;

	/**
	 * Commands without arguments are created from this class directly with their keyword.
	 */
	public BasicCommand(CommandKeyword keyword) {
		this.keyword = keyword;
	}

	@Override
	public CommandKeyword getKeyword() {
		return keyword;
	}
}

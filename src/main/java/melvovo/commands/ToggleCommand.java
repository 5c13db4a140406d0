package melvovo.commands;

/**
 * Toggles the actions of a group, or the action itself when no group is given.
 */
public class ToggleCommand extends BasicCommand {
	private final String group;

	/**
	 * @param group the name of the group or "" for the action itself
	 */
	public ToggleCommand(String group) {
		super(CommandKeyword.TOGGLE);
		this.group = group;
	}

	/**
	 * Test for the empty string to tell the action itself from a named group.
	 */
	public String getGroup() {
		return group;
	}
}

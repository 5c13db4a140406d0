package melvovo;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of actions that commands can enable, disable or toggle together.
 */
public class ActionGroup {
	private final String name;
	private final String displayName;
	/**
	 * Filled by addAction. getActions hands out this list itself, so callers can change it too.
	 */
	private final List<Action> actions = new ArrayList<Action>();

	/**
	 * @param name the name commands refer to the group by
	 * @param displayName the name shown to the user or <code>null</code>
	 */
	public ActionGroup(String name, String displayName) {
		this.name = name;
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public List<Action> getActions() {
		return actions;
	}

	public void addAction(Action action) {
		actions.add(action);
	}
}

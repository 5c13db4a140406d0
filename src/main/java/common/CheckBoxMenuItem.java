package common;

import javax.swing.JCheckBoxMenuItem;

/**
 * A menu item with a check box.
 */
@SuppressWarnings("serial")
public class CheckBoxMenuItem extends JCheckBoxMenuItem {

	/**
	 * The text and the initial check state.
	 */
	public CheckBoxMenuItem(String text, boolean selected) {
		super(text, selected);
	}
}

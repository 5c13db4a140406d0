package common;

import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * A menu item with a mnemonic given as a character, which it keeps when an action without a
 * mnemonic of its own is set.
 */
@SuppressWarnings("serial")
public class MenuItem extends JMenuItem {
	private final char mnemonic;

	public MenuItem(String text) {
		// '\0' stands for no mnemonic.
		this(text, '\0');
	}

	/**
	 * @param mnemonic the character to underline, e.g. 's' for "Save"
	 */
	public MenuItem(String text, int mnemonic) {
		super(text);
		// The int is narrowed to a char, so only its low 16 bits are kept.
		this.mnemonic = (char) mnemonic;
		setMnemonic(this.mnemonic);
	}

	@Override
	public void setAction(Action a) {
		super.setAction(a);
		// An action without a mnemonic clears the item's one, so it is set again.
		if (a != null && a.getValue(Action.MNEMONIC_KEY) == null) {
			setMnemonic(mnemonic);
		}
	}
}

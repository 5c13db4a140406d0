package common;

import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

/**
 * An editable combo box that remembers the texts entered into it, newest first. The history is
 * kept in the properties under the given key followed by the entry's index.
 */
@SuppressWarnings("serial")
public class HistoryBox extends JComboBox<String> {
	private final String propertyKey;
	private final int maxEntries;

	public HistoryBox(String propertyKey, int maxEntries) {
		this.propertyKey = propertyKey;
		this.maxEntries = maxEntries;
		setEditable(true);
	}

	/**
	 * Returns the text in the editor, which need not be one of the remembered entries.
	 */
	public String getText() {
		Object item = getEditor().getItem();
		return item != null ? item.toString() : "";
	}

	/**
	 * Moves the current text to the top of the history; the oldest entries beyond the maximum are
	 * dropped. An empty text is not remembered.
	 */
	public void rememberCurrentText() {
		String text = getText();
		if (text.isEmpty())
			return;
		// Removing first keeps each text once; removing an absent text changes nothing.
		removeItem(text);
		insertItemAt(text, 0);
		// Trims from the bottom, so the oldest entries are dropped first.
		while (getItemCount() > maxEntries)
			removeItemAt(getItemCount() - 1);
		setSelectedIndex(0);
	}

	public void loadHistory(Properties properties) {
		removeAllItems();
		// Stops at the first missing index, so entries after a gap are not loaded.
		for (int i = 0; i < maxEntries; i++) {
			String text = properties.getProperty(propertyKey + i);
			if (text == null)
				break;
			addItem(text);
		}
	}

	public void saveHistory(Properties properties) {
		// Indices up to maxEntries without an entry are removed, so a shorter history leaves no
		// old keys behind.
		for (int i = 0; i < maxEntries; i++) {
			if (i < getItemCount())
				properties.setProperty(propertyKey + i, getItemAt(i));
			else
				properties.remove(propertyKey + i);
		}
	}

	/**
	 * Focuses the text field with its text selected, so typing replaces it.
	 */
	@Override
	public void requestFocus() {
		// Holds for the default editor of an editable combo box, whose component is a text field.
		JTextComponent editor = (JTextComponent) getEditor().getEditorComponent();
		editor.selectAll();
		editor.requestFocus();
	}
}

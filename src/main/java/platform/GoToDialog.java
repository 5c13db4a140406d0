package platform;

import java.awt.Window;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Asks for a place to go to: the text is typed or one of the labels is picked from the list.
 * The listener is told of every change of the text, so the caller can go there as it is typed.
 */
public final class GoToDialog {
	private GoToDialog() {
	}

	/**
	 * Shows the dialog and waits until it is closed
	 * @param owner the window the dialog belongs to
	 * @param prompt the text shown above the field
	 * @param labels the labels offered in the list
	 * @param listener is told of the changes of the text
	 * @return the text entered or the label picked, or null if the dialog was cancelled
	 */
	public static Object open(Window owner, String prompt, List<?> labels, DocumentListener listener) {
		final JComboBox<Object> comboBox = new JComboBox<>(labels.toArray());
		comboBox.setEditable(true);
		comboBox.setSelectedItem(null);
		final JTextComponent editor = (JTextComponent)comboBox.getEditor().getEditorComponent();
		// Attached after the selection is cleared, so the listener only hears of the user's
		// changes.
		editor.getDocument().addDocumentListener(listener);
		final JOptionPane optionPane = new JOptionPane(new Object[]{prompt, comboBox}, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION) {
			@Override
			public void selectInitialValue() {
				// OK becomes the default button, so Enter in the field confirms the dialog.
				super.selectInitialValue();
				editor.requestFocusInWindow();
			}
		};
		JDialog dialog = optionPane.createDialog(owner, "Go To");
		// The dialog is modal, so this blocks until it closes.
		dialog.setVisible(true);
		dialog.dispose();
		Object value = optionPane.getValue();
		// Only pressing OK yields the Integer OK_OPTION; a dialog closed otherwise gives another
		// value or null, which equals handles.
		if (!Integer.valueOf(JOptionPane.OK_OPTION).equals(value))
			return null;
		// A picked label is shown in the editor, so its text is returned as well.
		return editor.getText();
	}
}

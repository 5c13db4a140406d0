/*
 * Runs a search from the find dialog: the query text and the four option checkboxes are passed to
 * the shared debugger's find, its result is shown in the status label, and the query is then
 * stored in the history box.
 */
package platform.debugger;

import common.HistoryBox;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

class FindAction extends AbstractAction
{
	final Debugger.FindDialog	dialog;
	private final JLabel	status;
	private final HistoryBox find;
	private final JCheckBox	caseSensitive;
	private final JCheckBox	wrapSearch;
	private final JCheckBox	wholeWord;
	private final JCheckBox	regularExpression;

	FindAction(Debugger.FindDialog dialog, String label, JLabel status, HistoryBox find, JCheckBox caseSensitive, JCheckBox wrapSearch, JCheckBox wholeWord, JCheckBox regularExpression)
	{
		super(label);
		this.dialog = dialog;
		this.status = status;
		this.find = find;
		this.caseSensitive = caseSensitive;
		this.wrapSearch = wrapSearch;
		this.wholeWord = wholeWord;
		this.regularExpression = regularExpression;
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		// Uses the static Debugger.debugger instance rather than the dialog field.
		status.setText(Debugger.debugger.find(find.getText(), caseSensitive.isSelected(), wrapSearch.isSelected(), wholeWord.isSelected(), regularExpression.isSelected()));
		// The query is remembered after the search even when nothing was found.
		find.rememberCurrentText();
	}
}

package hexeditor;

import java.util.EventListener;

/**
 * Is told when values or the layout of a HexEditorModel change
 */
public interface HexEditorModelListener extends EventListener {

	/**
	 * Called for changed cells and, with an event covering all rows, for a new layout.
	 */
	public void modelChanged(HexEditorModelEvent e);
}

package hexeditor;

import java.util.EventListener;

/**
 * Is told when the selection of a HexEditor changes
 */
public interface HexEditorSelectionListener extends EventListener {

	/**
	 * With the default model, called on every setSelection and clearSelection, even when nothing
	 * changed.
	 */
	public void valueChanged(HexEditorSelectionEvent e);
}

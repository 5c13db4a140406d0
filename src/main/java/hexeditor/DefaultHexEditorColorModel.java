package hexeditor;

import java.awt.Color;

import javax.swing.UIManager;

/**
 * Draws the cells in the editor's colours and the selection in the look and feel's table
 * selection colours
 */
public class DefaultHexEditorColorModel implements HexEditorColorModel {

	@Override
	public Color getForegroundAt(int row, int column) {
		// Null leaves the editor's own colour in both cell colours.
		return null;
	}

	@Override
	public Color getBackgroundAt(int row, int column) {
		return null;
	}

	@Override
	public Color getSelectionForegroundAt(int row, int column) {
		// Looked up on every call, so a change of look and feel shows without a new model.
		return UIManager.getColor("Table.selectionForeground");
	}

	@Override
	public Color getSelectionBackgroundAt(int row, int column) {
		return UIManager.getColor("Table.selectionBackground");
	}
}

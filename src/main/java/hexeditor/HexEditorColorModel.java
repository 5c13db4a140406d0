package hexeditor;

import java.awt.Color;

/**
 * The colours of the cells of a HexEditor; null stands for the editor's own colour
 */
public interface HexEditorColorModel {

	public Color getForegroundAt(int row, int column);

	public Color getBackgroundAt(int row, int column);

	/**
	 * The colours of selected cells. Null here too means the editor's own colour.
	 */
	public Color getSelectionForegroundAt(int row, int column);

	public Color getSelectionBackgroundAt(int row, int column);
}

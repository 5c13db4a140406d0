package hexeditor;

/**
 * The values a HexEditor shows: rows of byte cells, each with a symbol for the text area
 */
public interface HexEditorModel {

	public int getRowCount();

	/**
	 * Rows may differ in length, e.g. a short last row
	 */
	public int getColumnCount(int row);

	/**
	 * Row runs from 0 to getRowCount() - 1 and column from 0 to getColumnCount(row) - 1.
	 */
	public int getValueAt(int row, int column);

	public void setValueAt(int value, int row, int column);

	/**
	 * Returns the text shown for the cell in the text area, or null for none
	 */
	public String getSymbolAt(int row, int column);

	public void addHexEditorModelListener(HexEditorModelListener l);

	public void removeHexEditorModelListener(HexEditorModelListener l);
}

package hexeditor;

/**
 * The selected cells of a HexEditor: one range from the first to the last selected cell in
 * row-major order. With nothing selected, the rows and columns are -1.
 */
public interface HexEditorSelectionModel {

	/**
	 * False for every cell while the selection is empty.
	 */
	public boolean isSelected(int row, int column);

	public boolean isSelectionEmpty();

	public void clearSelection();

	/**
	 * Selects one cell
	 */
	public void setSelection(int row, int column);

	/**
	 * Selects the cells from the first to the last, which must not come before the first
	 */
	public void setSelection(int firstRow, int firstColumn, int lastRow, int lastColumn);

	/**
	 * -1 when the selection is empty, as are the other three getters.
	 */
	public int getFirstSelectedRow();

	public int getFirstSelectedColumn();

	public int getLastSelectedRow();

	public int getLastSelectedColumn();

	public void addHexEditorSelectionListener(HexEditorSelectionListener l);

	public void removeHexEditorSelectionListener(HexEditorSelectionListener l);
}

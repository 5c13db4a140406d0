package hexeditor;

import java.util.EventObject;

/**
 * Carries the new selection: its first and last cell, or -1 for each when nothing is selected
 */
@SuppressWarnings("serial")
public class HexEditorSelectionEvent extends EventObject {

	private final int firstRow;
	private final int firstColumn;
	private final int lastRow;
	private final int lastColumn;

	/**
	 * Values are taken as given. An empty selection arrives as -1 in all four fields.
	 */
	public HexEditorSelectionEvent(Object source, int firstRow, int firstColumn, int lastRow, int lastColumn) {
		super(source);
		this.firstRow = firstRow;
		this.firstColumn = firstColumn;
		this.lastRow = lastRow;
		this.lastColumn = lastColumn;
	}

	public int getFirstRow() {
		return firstRow;
	}

	public int getFirstColumn() {
		return firstColumn;
	}

	public int getLastRow() {
		return lastRow;
	}

	public int getLastColumn() {
		return lastColumn;
	}
}

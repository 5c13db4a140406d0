package hexeditor;

import java.util.EventObject;

/**
 * Names the cells of a HexEditorModel that changed, from the first to the last in row-major order.
 * An event without cells covers all rows, so listeners take it as a change of the layout.
 */
@SuppressWarnings("serial")
public class HexEditorModelEvent extends EventObject {

	private final int firstRow;
	private final int firstColumn;
	private final int lastRow;
	private final int lastColumn;

	public HexEditorModelEvent(Object source) {
		// MAX_VALUE as the last row and column reaches past any model's end. This is the event
		// listeners take as a change of layout.
		this(source, 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public HexEditorModelEvent(Object source, int row, int column) {
		// One changed cell: first and last are the same cell.
		this(source, row, column, row, column);
	}

	/**
	 * The range is stored as given and not checked.
	 */
	public HexEditorModelEvent(Object source, int firstRow, int firstColumn, int lastRow, int lastColumn) {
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

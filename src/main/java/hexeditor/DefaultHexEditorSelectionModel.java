package hexeditor;

import javax.swing.event.EventListenerList;

/**
 * Keeps one range of cells and tells the listeners of every change
 */
public class DefaultHexEditorSelectionModel implements HexEditorSelectionModel {

	/**
	 * Protected so that subclasses can reach the listeners.
	 */
	protected EventListenerList listenerList = new EventListenerList();

	/**
	 * All four are -1 when nothing is selected, but only firstRow decides emptiness.
	 */
	private int firstRow = -1;
	private int firstColumn = -1;
	private int lastRow = -1;
	private int lastColumn = -1;

	@Override
	public boolean isSelected(int row, int column) {
		// Rows outside first to last are never selected, whatever the column.
		if (isSelectionEmpty() || row < firstRow || row > lastRow) {
			return false;
		}
		// Rows between the first and the last are selected whole; the first row starts at the
		// first column and the last row ends at the last column.
		return (row != firstRow || column >= firstColumn) && (row != lastRow || column <= lastColumn);
	}

	@Override
	public boolean isSelectionEmpty() {
		return firstRow < 0;
	}

	@Override
	public void clearSelection() {
		// Clearing also reaches the listeners, with -1 in every field of the event.
		setSelection(-1, -1, -1, -1);
	}

	@Override
	public void setSelection(int row, int column) {
		setSelection(row, column, row, column);
	}

	@Override
	public void setSelection(int firstRow, int firstColumn, int lastRow, int lastColumn) {
		this.firstRow = firstRow;
		this.firstColumn = firstColumn;
		this.lastRow = lastRow;
		this.lastColumn = lastColumn;
		// Listeners are told on every call, even when the range is unchanged. Keeping first before
		// last is left to the caller, as the interface requires.
		HexEditorSelectionEvent event = new HexEditorSelectionEvent(this, firstRow, firstColumn, lastRow, lastColumn);
		// getListeners returns a new array, so a listener may remove itself while being told.
		for (HexEditorSelectionListener l : listenerList.getListeners(HexEditorSelectionListener.class)) {
			l.valueChanged(event);
		}
	}

	@Override
	public int getFirstSelectedRow() {
		return firstRow;
	}

	@Override
	public int getFirstSelectedColumn() {
		return firstColumn;
	}

	@Override
	public int getLastSelectedRow() {
		return lastRow;
	}

	@Override
	public int getLastSelectedColumn() {
		return lastColumn;
	}

	@Override
	public void addHexEditorSelectionListener(HexEditorSelectionListener l) {
		listenerList.add(HexEditorSelectionListener.class, l);
	}

	@Override
	public void removeHexEditorSelectionListener(HexEditorSelectionListener l) {
		listenerList.remove(HexEditorSelectionListener.class, l);
	}
}

/*
 * Drives a HexEditor over a two-row model backed by a 20-byte array. Key events go straight to the
 * editor's listeners, so no window is shown. The tests cover hex typing into the selection, how
 * out-of-range selections wrap or clamp, growth from a fixed end, and pasting from the system
 * clipboard.
 */
package hexeditor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import org.junit.jupiter.api.Test;

class HexEditorTest {

	/** 20 bytes: a full row of 16 and a last row of 4 */
	private final int[] bytes = new int[20];

	/**
	 * Row 0 has 16 cells and row 1 has 4; a cell maps to index row * 16 + column.
	 */
	private final HexEditor editor = new HexEditor(new AbstractHexEditorModel() {
		public int getRowCount() {
			return 2;
		}

		public int getColumnCount(int row) {
			return row == 0 ? 16 : 4;
		}

		public int getValueAt(int row, int column) {
			return bytes[row * 16 + column];
		}

		public void setValueAt(int value, int row, int column) {
			bytes[row * 16 + column] = value;
		}
	});

	private void type(char c) {
		// A KEY_TYPED event carries the character, with no key code.
		KeyEvent e = new KeyEvent(editor, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c);
		for (KeyListener l : editor.getKeyListeners())
			l.keyTyped(e);
	}

	private void assertSelection(int firstRow, int firstColumn, int lastRow, int lastColumn) {
		assertEquals(firstRow, editor.getFirstSelectedRow());
		assertEquals(firstColumn, editor.getFirstSelectedColumn());
		assertEquals(lastRow, editor.getLastSelectedRow());
		assertEquals(lastColumn, editor.getLastSelectedColumn());
	}

	@Test
	void twoHexDigitsWriteOneByteToEverySelectedCellAndMoveOn() {
		editor.setSelection(0, 14);
		// Selects bytes 14 through 17, across the row break.
		editor.setSelectionEnd(1, 1);
		type('3');
		assertEquals(0, bytes[14], "the high nybble waits for the low one");
		type('f');
		// Only bytes 14 to 17 change, and the selection moves to the cell after the last one,
		// (1,2).
		assertArrayEquals(new int[] { 0, 0x3F, 0x3F, 0x3F, 0x3F, 0 }, java.util.Arrays.copyOfRange(bytes, 13, 19));
		assertSelection(1, 2, 1, 2);

		type('1');
		editor.setSelection(1, 3);
		type('A');
		// The x is not a hex digit and is ignored, so A and b form 0xAB.
		type('x');
		type('b');
		assertEquals(0, bytes[18], "moving the selection drops a half-typed byte");
		assertEquals(0xAB, bytes[19]);
	}

	@Test
	void selectionWrapsRowsStaysInRangeAndGrowsFromItsFixedEnd() {
		// Column 16 wraps to the next row and -1 wraps to the previous row's end. Past the first
		// or last cell, the selection clamps instead.
		editor.setSelection(0, 16);
		assertSelection(1, 0, 1, 0);
		editor.setSelection(1, -1);
		assertSelection(0, 15, 0, 15);
		editor.setSelection(0, -1);
		assertSelection(0, 0, 0, 0);
		editor.setSelection(1, 9);
		assertSelection(1, 3, 1, 3);
		editor.setSelection(7, 0);
		assertSelection(1, 0, 1, 0);

		editor.setSelection(0, 5);
		// (0,5) stays as the fixed end while the other end moves.
		editor.setSelectionEnd(1, 2);
		assertSelection(0, 5, 1, 2);
		assertEquals(1, editor.getSelectedRow());
		// Moving the end before the fixed point swaps first and last, and getSelectedColumn
		// follows the moving end.
		editor.setSelectionEnd(0, 3);
		assertSelection(0, 3, 1, 2);
		assertEquals(3, editor.getSelectedColumn());
		HexEditorSelectionModel selection = editor.getSelectionModel();
		assertFalse(selection.isSelected(0, 2));
		assertTrue(selection.isSelected(0, 15));
		assertTrue(selection.isSelected(1, 2));
		assertFalse(selection.isSelected(1, 3));
		// 13 cells of row 0, from column 3 to 15, plus 3 cells of row 1.
		assertEquals(16, editor.getSelectedBytes().length);

		editor.clearSelection();
		assertTrue(selection.isSelectionEmpty());
		editor.setSelectionEnd(1, 1);
		assertTrue(selection.isSelectionEmpty(), "there is no fixed end to grow from");
	}

	@Test
	void pastingMoreBytesThanFitSelectsUpToTheLastCell() {
		// Four bytes pasted at (1,2), where only two cells remain: bytes 18 and 19 take 1 and 2,
		// and the rest are dropped.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("01  02  03  04"), null);
		editor.setSelection(1, 2);
		assertTrue(editor.canPasteFromClipboard(), "double spaces separate bytes too");
		editor.pasteFromClipboard();
		assertArrayEquals(new int[] { 0, 1, 2 }, java.util.Arrays.copyOfRange(bytes, 17, 20));
		assertSelection(1, 2, 1, 3);
	}
}

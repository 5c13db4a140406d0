/*
 * Reports every style as off, so a HexEditor draws each cell without bold, italic, underlining or
 * strike-through.
 */
package hexeditor;

/**
 * Draws every cell plain
 */
public class DefaultHexEditorStyleModel implements HexEditorStyleModel {

	@Override
	public boolean isBold(int row, int column) {
		return false;
	}

	@Override
	public boolean isItalic(int row, int column) {
		return false;
	}

	@Override
	public boolean isUnderlined(int row, int column) {
		return false;
	}

	@Override
	public boolean isStrikedThrough(int row, int column) {
		return false;
	}
}

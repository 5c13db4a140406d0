package hexeditor;

/**
 * The font styles and lines of the cells of a HexEditor
 */
public interface HexEditorStyleModel {

	public boolean isBold(int row, int column);

	public boolean isItalic(int row, int column);

	public boolean isUnderlined(int row, int column);

	/**
	 * Each style is asked per cell, so one cell may combine several.
	 */
	public boolean isStrikedThrough(int row, int column);
}

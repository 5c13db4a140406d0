package hexeditor;

/**
 * Short texts drawn small beside the values of a HexEditor
 */
public interface HexEditorAnnotationModel {

	/**
	 * Returns the annotation of a cell, or null for none
	 */
	public String getAnnotation(int row, int column);
}

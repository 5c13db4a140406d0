/*
 * Gives a HexEditor no annotations: every cell's annotation is null.
 */
package hexeditor;

/**
 * Annotates no cell
 */
public class DefaultHexEditorAnnotationModel implements HexEditorAnnotationModel {

	@Override
	public String getAnnotation(int row, int column) {
		return null;
	}
}

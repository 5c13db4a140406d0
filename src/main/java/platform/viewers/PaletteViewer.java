package platform.viewers;

/**
 * The palette view, which marks the colours the tile viewer points at. This build has no palette
 * window, so there is nothing to mark.
 */
public final class PaletteViewer {

	private PaletteViewer() {
	}

	/**
	 * Marks the colour under the pointer in the tile viewer, or none for -1
	 */
	static void setHighlightedColor(int color) {
	}

	/**
	 * Marks the colour selected in the tile viewer, or none for -1
	 */
	static void setSelectedColor(int color) {
	}
}

package platform.viewers;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

import output.PaletteRenderer;

/**
 * The palettes of the running program, with the index, value and RGB of the colour under the
 * pointer and of the selected one. The colours the tile viewer points at are marked here.
 */
public final class PaletteViewer extends Viewer {
	/**
	 * Both are shared by the whole process. The renderer must be set before open or
	 * stealContentPane, because the constructor already renders through it.
	 */
	static PaletteRenderer paletteRenderer;
	static PaletteViewer viewer;
	private final JLabel highlighted = addLabel("Highlighted Color:");
	private final JLabel selected = addLabel("Selected Color:");
	/**
	 * -1 stands for no colour.
	 */
	private int highlightedColor = -1;
	private int selectedColor = -1;

	private PaletteViewer(Window owner, boolean useFrame) {
		super(owner, useFrame, "Palette Viewer");
		MouseAdapter mouseAdapter = new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				setHighlightedColor(getColorAt(e));
			}
			@Override
			public void mousePressed(MouseEvent e) {
				// A press off the palette keeps the current selection.
				if (getColorAt(e) >= 0) {
					setSelectedColor(getColorAt(e));
				}
			}
			@Override
			public void mouseExited(MouseEvent e) {
				setHighlightedColor(-1);
			}
		};
		viewerWindow.addMouseListener(mouseAdapter);
		viewerWindow.addMouseMotionListener(mouseAdapter);
		placeWindow(owner);
	}

	/**
	 * The colour under the pointer, or -1 where there is none
	 */
	private int getColorAt(MouseEvent e) {
		int x = viewerWindow.toScreenX(e.getX()), y = viewerWindow.toScreenY(e.getY());
		Dimension dimension = getDimension();
		int color = paletteRenderer.getColorAt(x, y, viewerWindow);
		// A point counts only when it lies on the canvas and the renderer calls its colour valid;
		// anywhere else gives -1.
		return x >= 0 && y >= 0 && x < dimension.width && y < dimension.height && paletteRenderer.isColorValid(color) ? color : -1;
	}

	@Override
	Dimension getDimension() {
		return paletteRenderer.getPaletteDimension(viewerWindow);
	}

	@Override
	void render() {
		paletteRenderer.renderPalettes(viewerWindow);
	}

	/**
	 * Marks the highlighted and the selected colour and describes them
	 */
	@Override
	void updateLabels() {
		int size = paletteRenderer.getColorEntrySize();
		if (paletteRenderer.isColorValid(highlightedColor)) {
			viewerWindow.setHighlightCursor(paletteRenderer.getColorX(highlightedColor, viewerWindow), paletteRenderer.getColorY(highlightedColor, viewerWindow), size, size);
		} else {
			viewerWindow.hideHighlightCursor();
		}
		if (paletteRenderer.isColorValid(selectedColor)) {
			viewerWindow.setSelectionCursor(paletteRenderer.getColorX(selectedColor, viewerWindow), paletteRenderer.getColorY(selectedColor, viewerWindow), size, size);
		} else {
			// An empty rectangle at the origin stands for no selection.
			viewerWindow.setSelectionCursor(0, 0, 0, 0);
		}
		highlighted.setText(describe(highlightedColor));
		selected.setText(describe(selectedColor));
	}

	/**
	 * The colour's index (unless the renderer hides it), its value as the hardware keeps it and its RGB
	 */
	private static String describe(int color) {
		if (!paletteRenderer.isColorValid(color)) {
			// A blank rather than an empty text keeps the label one line high, so the layout does
			// not jump.
			return " ";
		}
		// The width follows the hardware. With 2 bytes per colour the format is "$%04X", so 0x7C00
		// reads "$7C00".
		return (paletteRenderer.hideColorIndex() ? "" : color + " | ")
				+ String.format("$%0" + paletteRenderer.getBytesPerColor() * 2 + "X | RGB %d, %d, %d", paletteRenderer.getColor(color),
						paletteRenderer.getRed(color), paletteRenderer.getGreen(color), paletteRenderer.getBlue(color));
	}

	/**
	 * Marks the colour under the pointer in the tile viewer, or none for -1
	 */
	static void setHighlightedColor(int color) {
		// These do nothing while no viewer exists, so the tile viewer may call them at any time.
		if (viewer != null) {
			viewer.highlightedColor = color;
			viewer.updateLabels();
		}
	}

	/**
	 * Marks the colour selected in the tile viewer, or none for -1
	 */
	static void setSelectedColor(int color) {
		if (viewer != null) {
			viewer.selectedColor = color;
			viewer.updateLabels();
		}
	}

	public static void open(Window owner) {
		// While the viewers are combined, this leaves the field as it was, which may be null.
		viewer = open(viewer, owner, "Palette", PaletteViewer::new);
	}

	static Container stealContentPane(Window owner) {
		// An existing viewer is reused, so the static setters reach the instance shown in the tab.
		viewer = viewer != null ? viewer : new PaletteViewer(owner, false);
		return viewer.stealContentPane();
	}

	public static void setPaletteRenderer(PaletteRenderer renderer) {
		paletteRenderer = renderer;
	}

	public static void close() {
		viewer = close(viewer);
	}
}

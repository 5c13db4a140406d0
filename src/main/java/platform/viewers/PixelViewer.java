/*
 * Shows each dot of the frame as the pixel provider reports it, on a canvas of dots per line by
 * scanlines. The pointer marks a dot and fills the dot, mode and pixel labels, and each refresh
 * copies and redraws the pixels. The provider must be set before the viewer is made, since the
 * constructor sizes and renders the canvas.
 */
package platform.viewers;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

import output.PixelProvider;

/**
 * The whole frame dot by dot, blanking included, with the mode and the description of the dot
 * under the pointer and the position of the beam.
 */
public final class PixelViewer extends Viewer {
	static PixelProvider pixelProvider;
	static PixelViewer viewer;
	private final JLabel dot = addLabel("Dot:");
	private final JLabel mode = addLabel("Mode:");
	private final JLabel description = addLabel("Pixel:");
	private final JLabel beam = addLabel("Beam:");
	/**
	 * Reused across refreshes; starting empty makes the first render allocate it.
	 */
	private int[] pixels = new int[0];

	private PixelViewer(Window owner, boolean useFrame) {
		super(owner, useFrame, "Pixel Viewer");
		MouseAdapter mouseAdapter = new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				int x = viewerWindow.toScreenX(e.getX()), y = viewerWindow.toScreenY(e.getY());
				if (x >= 0 && y >= 0 && x < pixelProvider.getDotsPerLine() && y < pixelProvider.getNumScanlines()) {
					viewerWindow.setHighlightCursor(x, y, 1, 1);
					// The provider takes the line first, then the dot.
					String text = pixelProvider.getPixelDescription(y, x);
					dot.setText("Line " + y + " | Dot " + x);
					// The html wrapper makes the label render markup in the mode text.
					mode.setText("<html>" + pixelProvider.getMode(y, x) + "</html>");
					description.setText(text != null ? text : "-");
				} else {
					viewerWindow.hideHighlightCursor();
				}
			}
			@Override
			public void mouseExited(MouseEvent e) {
				viewerWindow.hideHighlightCursor();
			}
		};
		viewerWindow.addMouseListener(mouseAdapter);
		viewerWindow.addMouseMotionListener(mouseAdapter);
		placeWindow(owner);
	}

	@Override
	Dimension getDimension() {
		return new Dimension(pixelProvider.getDotsPerLine(), pixelProvider.getNumScanlines());
	}

	@Override
	void render() {
		int width = pixelProvider.getDotsPerLine();
		// Reallocated only when the frame size changes; a 256 by 192 frame needs 49152 entries.
		if (pixels.length != width * pixelProvider.getNumScanlines()) {
			pixels = new int[width * pixelProvider.getNumScanlines()];
		}
		pixelProvider.getPixels(pixels);
		for (int i = 0; i < pixels.length; i++) {
			viewerWindow.setColor(i % width, i / width, pixels[i]);
		}
	}

	@Override
	void updateLabels() {
		beam.setText(String.format("Frame %d | Timestamp $%08X", pixelProvider.getFrame(), pixelProvider.getTimestamp()));
	}

	public static void open(Window owner) {
		viewer = open(viewer, owner, "Pixels", PixelViewer::new);
	}

	static Container stealContentPane(Window owner) {
		viewer = viewer != null ? viewer : new PixelViewer(owner, false);
		return viewer.stealContentPane();
	}

	public static void setPixelProvider(PixelProvider provider) {
		pixelProvider = provider;
	}

	public static void close() {
		viewer = close(viewer);
	}
}

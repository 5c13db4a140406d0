package platform.viewers;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import javax.swing.JComponent;

/**
 * A pixel canvas for the viewers. Renderers draw into it pixel by pixel in its own coordinates,
 * and it is shown scaled to the component's size, keeping its aspect ratio.
 */
public class ViewerWindow extends JComponent {

	private static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 10);

	private BufferedImage image;
	private int[] pixels;
	private int width;
	private int height;
	/** Index of the pixel last written, so setNextColor writes the one after it. */
	private int cursor;
	private float scale = 1f;
	private boolean integerScaling;
	private final Rectangle highlightCursor = new Rectangle();
	private final Rectangle selectionCursor = new Rectangle();
	private final FontMetrics fontMetrics;

	public ViewerWindow() {
		fontMetrics = getFontMetrics(FONT);
		setDimensions(new Dimension(1, 1));
	}

	/**
	 * Sets the size of the canvas in pixels. The content is kept only while the size stays the
	 * same.
	 */
	public void setDimensions(Dimension dimension) {
		// A zero or negative size is raised to 1, so an empty Dimension still gives a 1x1 canvas.
		// A new image is made only when the size changes, so setting the same size keeps what was
		// drawn.
		int w = Math.max(1, dimension.width), h = Math.max(1, dimension.height);
		if (w != width || h != height) {
			width = w;
			height = h;
			image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			// pixels is the image's own backing array, so writes to it show up in the image
			// directly. It must be fetched again whenever the image is replaced.
			pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
			updatePreferredSize();
		}
	}

	/**
	 * Sets the scale the preferred size asks for. The shown scale follows the component's size.
	 */
	public void setScale(float scale) {
		// Never below 1, so the preferred size is never smaller than the canvas.
		this.scale = Math.max(1f, scale);
		updatePreferredSize();
	}

	private void updatePreferredSize() {
		// Rounds up so a fractional scale still fits the whole canvas, e.g. 145 * 1.5 = 217.5
		// gives 218.
		Dimension size = new Dimension((int) Math.ceil(width * scale), (int) Math.ceil(height * scale));
		setPreferredSize(size);
		revalidate();
	}

	public void setIntegerScaling(boolean integerScaling) {
		this.integerScaling = integerScaling;
		repaint();
	}

	public boolean isIntegerScaling() {
		return integerScaling;
	}

	/**
	 * The scale the canvas is shown at: the largest that fits the component, a whole number with
	 * integer scaling (at least 1).
	 */
	private float getShownScale() {
		// Before layout the component has no size, so the requested scale is used instead of a
		// zero scale.
		if (getWidth() <= 0 || getHeight() <= 0) {
			return scale;
		}
		float s = Math.min(getWidth() / (float) width, getHeight() / (float) height);
		if (integerScaling) {
			// Truncates, e.g. a 500x300 component and a 160x144 canvas give min(3.125, 2.08) =
			// 2.08, so 2. A component smaller than the canvas still gets 1, and the canvas then
			// overflows it.
			s = Math.max(1, (int) s);
		}
		return s;
	}

	private int getOffsetX(float s) {
		// Centres the canvas: (500 - 320) / 2 = 90. The result is negative when the canvas is
		// wider than the component.
		return (getWidth() - (int) (width * s)) / 2;
	}

	private int getOffsetY(float s) {
		return (getHeight() - (int) (height * s)) / 2;
	}

	/**
	 * Converts a component x coordinate (such as a mouse position) to a canvas x coordinate.
	 */
	public int toScreenX(int windowX) {
		float s = getShownScale();
		// floor rather than a cast, so positions left of the canvas map to negative values. At
		// scale 2, -1 gives -1 rather than 0.
		return (int) Math.floor((windowX - getOffsetX(s)) / s);
	}

	public int toScreenY(int windowY) {
		float s = getShownScale();
		return (int) Math.floor((windowY - getOffsetY(s)) / s);
	}

	public void setHighlightCursor(int x, int y, int w, int h) {
		highlightCursor.setBounds(x, y, w, h);
		repaint();
	}

	public void hideHighlightCursor() {
		highlightCursor.setBounds(0, 0, 0, 0);
		repaint();
	}

	public void setSelectionCursor(int x, int y, int w, int h) {
		selectionCursor.setBounds(x, y, w, h);
		repaint();
	}

	public int getBackgroundRGB() {
		// getRGB carries alpha in the top byte; it is masked off to match the 24-bit pixels of
		// TYPE_INT_RGB.
		return getBackground() == null ? 0 : getBackground().getRGB() & 0xFFFFFF;
	}

	public void fill(int color) {
		java.util.Arrays.fill(pixels, color);
	}

	public void setColor(int x, int y, int color) {
		if (x >= 0 && x < width && y >= 0 && y < height) {
			// Records the pixel so a following setNextColor writes the one after it. Writes
			// outside the canvas are ignored and leave the cursor where it was.
			cursor = y * width + x;
			pixels[cursor] = color;
		}
	}

	/**
	 * Sets length pixels from (x, y) to the right.
	 */
	public void setColor(int x, int y, int length, int color) {
		for (int i = 0; i < length; i++) {
			setColor(x + i, y, color);
		}
	}

	/**
	 * Makes (x, y) the pixel the next setNextColor writes.
	 */
	public void setCursor(int x, int y) {
		// One before the pixel because setNextColor increments first. Nothing is checked here. An
		// x past the width lands on the next row.
		cursor = y * width + x - 1;
	}

	public void setNextColor(int color) {
		// Only the whole array bounds are checked, so a run past the end of a row continues at the
		// start of the next one.
		if (++cursor >= 0 && cursor < pixels.length) {
			pixels[cursor] = color;
		}
	}

	public void xorColor(int x, int y, int color) {
		if (x >= 0 && x < width && y >= 0 && y < height) {
			// Applying the same colour twice restores the pixel.
			pixels[y * width + x] ^= color;
		}
	}

	public void xorColor(int x, int y, int length, int color) {
		for (int i = 0; i < length; i++) {
			xorColor(x + i, y, color);
		}
	}

	public void drawLine(int x1, int y1, int x2, int y2, Color color) {
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(color);
		graphics.drawLine(x1, y1, x2, y2);
		graphics.dispose();
	}

	/**
	 * Draws text with its top left corner at (x, y), in the component's foreground color.
	 */
	public void drawString(String s, int x, int y) {
		Graphics2D graphics = image.createGraphics();
		graphics.setFont(FONT);
		graphics.setColor(getForeground() != null ? getForeground() : Color.BLACK);
		// Graphics.drawString takes the baseline, so the ascent is added to make y the top of the
		// text.
		graphics.drawString(s, x, y + fontMetrics.getAscent());
		graphics.dispose();
	}

	public int getCharWidth(char c) {
		return fontMetrics.charWidth(c);
	}

	public int getFontHeight() {
		return fontMetrics.getHeight();
	}

	public int getStringWidth(String s) {
		return fontMetrics.stringWidth(s);
	}

	@Override
	protected void paintComponent(Graphics g) {
		// The image may not cover the whole component because of the centring offsets, so the rest
		// is filled first.
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		float s = getShownScale();
		int x = getOffsetX(s), y = getOffsetY(s);
		g.drawImage(image, x, y, (int) (width * s), (int) (height * s), null);
		paintCursor(g, highlightCursor, Color.LIGHT_GRAY, s, x, y);
		paintCursor(g, selectionCursor, Color.WHITE, s, x, y);
	}

	private static void paintCursor(Graphics g, Rectangle r, Color color, float s, int x, int y) {
		if (r.width > 0 && r.height > 0) {
			g.setXORMode(color);
			// In XOR mode the outline shows against any pixel colour. The -1 is needed because
			// drawRect covers width + 1 pixels.
			g.drawRect(x + (int) (r.x * s), y + (int) (r.y * s), (int) (r.width * s) - 1, (int) (r.height * s) - 1);
			g.setPaintMode();
		}
	}
}

/*
 * Holds a 0xRRGGBB pixel frame in an off-screen image and presents it on an AWT canvas, scaled to
 * fit the window. Callers call init once the canvas can be displayed, write pixels through the
 * cursor-based setColor and setNextColor family, then call renderFrame each frame. renderFrame
 * records the frame to a raw stream if one is set, skips frames as frameskip asks, and may blend
 * with the previous frame or build a scanline image. It then draws crosshairs, the selection box
 * and overlays, and flips the buffer strategy. paint redraws the last frame when AWT asks, and the
 * coordinate converters map between window pixels and buffer pixels.
 */
package platform;

import common.CompatiblePixelBuffer;
import common.IntPixelBuffer;
import common.PixelBuffer;

import components.input.PointerInputProvider;
import components.input.SMSLightPhaser;

import java.awt.AWTException;
import java.awt.AlphaComposite;
import java.awt.BufferCapabilities;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferStrategy;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import overlays.OverlayModel;

public final class DisplayWindow extends Canvas {

	/**
	 * Alpha is masked off so each constant matches the 0xRRGGBB layout the pixel buffer uses;
	 * white becomes 0xFFFFFF.
	 */
	public static final int COLOR_WHITE = Color.WHITE.getRGB() & 0xFFFFFF;
	public static final int COLOR_LIGHT_GRAY = Color.LIGHT_GRAY.getRGB() & 0xFFFFFF;
	public static final int COLOR_GRAY = Color.GRAY.getRGB() & 0xFFFFFF;
	public static final int COLOR_DARK_GRAY = Color.DARK_GRAY.getRGB() & 0xFFFFFF;
	public static final int COLOR_BLACK = Color.BLACK.getRGB() & 0xFFFFFF;

	private Cursor invisibleCursor;
	/**
	 * Created on first use in moveCursorToCenter and kept for later calls.
	 */
	private Robot robot;

	/** Full pixel buffer dimensions */
	private int width;
	private int height;

	/**
	 * Visible region of the full buffer, in buffer pixels; the border fields below are measured
	 * inside it and removed when withoutBorders is asked for.
	 */
	private int viewportX;
	private int viewportY;
	private int viewportW;
	private int viewportH;
	private int pixelsLeftBorder;
	private int pixelsTopBorder;
	private int borderWidth;
	private int borderHeight;

	private PixelBuffer pixelBuffer;
	private int[] scanlinesPixels;
	/**
	 * Linear index of the last pixel written; setNextColor and skipNextColor pre-increment it, so
	 * it always points one before the next pixel to write.
	 */
	private int cursor;

	private boolean filterEnabled;
	private boolean scanlines;
	/**
	 * frameskip is the configured number of frames to drop after each shown frame; framesToSkip
	 * counts down from it inside renderFrame.
	 */
	private int frameskip;
	private int framesToSkip;
	/**
	 * scale is the scale worked out from the window size, while desiredScale is the requested one
	 * that pack restores; scale stays 0 until init or pack runs.
	 */
	private float scale;
	private float desiredScale = 1f;
	private float pixelAspectRatio = 1f;
	private boolean stretch;
	private boolean integerScaling;
	private boolean frameBlendingDisabled;
	/**
	 * True when the previous rendered frame took the blend path, so prevBackBuffer holds a
	 * matching earlier frame.
	 */
	private boolean wasBlend;
	private boolean freezeImage;
	/**
	 * Frames presented since getFrameCount last reset it.
	 */
	private int frames;

	private BufferStrategy buffer;
	private BufferedImage backBuffer;
	private BufferedImage prevBackBuffer;
	private BufferedImage blendBackBuffer;
	private BufferedImage scanlinesBackBuffer;

	private boolean hardwareAccelerated;

	private final PointerInputProvider[] crosshair = new PointerInputProvider[2];
	private final int[] crosshairRadius = new int[2];
	private boolean hasSelectionCursor;
	private int selectionCursorX;
	private int selectionCursorY;
	private int selectionCursorW;
	private int selectionCursorH;
	private long lastFrameMillis;

	private OutputStream screenRecorderStream;
	private BufferedImage screenRecorderImage;
	private int recordedScreens;
	private boolean screenRecorderCropBorders;
	/**
	 * Set while renderFrame writes to the recorder stream, so closeRecorderStream on another
	 * thread leaves that stream for renderFrame to close.
	 */
	private volatile boolean recordingScreen = false;
	private DisplayWindowOverlayModel overlays;

	public DisplayWindow() {
		setFocusable(false);
		setBackground(Color.BLACK);
		BufferCapabilities bufferCapabilities = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBufferCapabilities();
		// Page flipping without a full-screen requirement counts as hardware acceleration; only
		// then does renderFrame ask for bilinear filtering.
		this.hardwareAccelerated = bufferCapabilities.isPageFlipping() && !bufferCapabilities.isFullScreenRequired();
	}

	/**
	 * Must run after the canvas is displayable, because otherwise no buffer strategy is created,
	 * buffer stays null and renderFrame never presents anything. Borders and viewport are reset to
	 * cover the whole width by height buffer.
	 */
	public void init(int width, int height) {
		this.width = width;
		this.height = height;
		freezeImage = false;
		setBorders(0, 0, 0, 0);
		viewportX = 0;
		viewportY = 0;
		viewportW = width;
		viewportH = height;

		if (scale < 1) {
			scale = 1;
		}

		pack();
		if (isDisplayable()) {
			// Two buffers give double buffering: renderFrame draws into the hidden one and show
			// flips it.
			createBufferStrategy(2);
			buffer = getBufferStrategy();
		}

		backBuffer = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().createCompatibleImage(width, height, BufferedImage.TYPE_INT_RGB);
		// The pixel buffer wraps the new image's raster, so pixel writes land straight in the
		// image that renderFrame draws.
		pixelBuffer = createPixelBuffer(backBuffer);
	}

	private static PixelBuffer createPixelBuffer(BufferedImage backBuffer) {
		DataBuffer dataBuffer = backBuffer.getRaster().getDataBuffer();
		// An int raster is wrapped directly; any other raster layout goes through the compatible
		// wrapper.
		if (dataBuffer instanceof DataBufferInt) {
			return new IntPixelBuffer((DataBufferInt)dataBuffer);
		}
		return new CompatiblePixelBuffer(backBuffer);
	}

	/**
	 * Only the left and top borders are needed as offsets; right and bottom are folded into total
	 * widths that are subtracted when borders are cropped.
	 */
	public void setBorders(int pixelsLeftBorder, int pixelsTopBorder, int pixelsRightBorder, int pixelsBottomBorder) {
		this.pixelsLeftBorder = pixelsLeftBorder;
		this.pixelsTopBorder = pixelsTopBorder;
		borderWidth = pixelsLeftBorder + pixelsRightBorder;
		borderHeight = pixelsTopBorder + pixelsBottomBorder;
	}

	public boolean isHardwareAccelerated() {
		return hardwareAccelerated;
	}

	public void moveCursorToCenter() {
		try {
			Point location = getLocationOnScreen();
			if (robot == null) {
				robot = new Robot();
			}
			robot.mouseMove(location.x + getWidth() / 2, location.y + getHeight() / 2);
		} catch (AWTException e) {
			e.printStackTrace();
		}
	}

	/**
	 * n selects crosshair 0 or 1, the only slots. A null phaser clears that slot. The system
	 * cursor is hidden while either slot is driven by MouseInput, so only the drawn crosshair
	 * shows.
	 */
	public void setLightPhaser(int n, SMSLightPhaser lightPhaser, int crosshairRadius) {
		this.crosshair[n] = lightPhaser == null ? null : lightPhaser.getPointerInputProvider();
		this.crosshairRadius[n] = crosshairRadius;
		boolean mouse = this.crosshair[0] instanceof MouseInput || this.crosshair[1] instanceof MouseInput;
		setCursor(mouse ? getInvisibleCursor() : null);
	}

	public void clearLightPhasers() {
		this.crosshair[0] = null;
		this.crosshair[1] = null;
		setCursor(null);
	}

	private Cursor getInvisibleCursor() {
		if (invisibleCursor == null) {
			// A new ARGB image is fully transparent, so this 16 by 16 cursor draws nothing.
			invisibleCursor = Toolkit.getDefaultToolkit().createCustomCursor(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), new Point(0, 0), "Invisible");
		}
		return invisibleCursor;
	}

	/**
	 * Showing the cursor again is refused while any crosshair is set, because crosshairs keep it
	 * hidden.
	 */
	public void setHideCursor(boolean hidden) {
		if (hidden) {
			if (getCursor() != getInvisibleCursor()) {
				setCursor(getInvisibleCursor());
			}
		} else if (crosshair[0] == null && crosshair[1] == null) {
			setCursor(null);
		}
	}

	public void eraseSelectionCursor() {
		this.setSelectionCursor(-1, -1, 0, 0);
	}

	/**
	 * Arguments are relative to the viewport and stored in buffer coordinates. The box counts as
	 * visible only with positive size and a right and bottom edge past 0. If no frame has been
	 * drawn in the last 50 ms, a frame is rendered at once so the box shows; framesToSkip is
	 * cleared so that render is not skipped, and frames is decremented so the extra render is not
	 * counted.
	 */
	public void setSelectionCursor(int x, int y, int w, int h) {
		if (x != selectionCursorX || y != selectionCursorY || w != selectionCursorW || h != selectionCursorH) {
			hasSelectionCursor = w > 0 && h > 0 && (x + w) > 0 && (y + h) > 0;
			selectionCursorX = viewportX + x;
			selectionCursorY = viewportY + y;
			selectionCursorW = w;
			selectionCursorH = h;
			if (System.currentTimeMillis() - lastFrameMillis > 50) {
				framesToSkip = 0;
				renderFrame(false);
				frames--;
			}
		}
	}

	/**
	 * Channels must be 0 to 255, because nothing masks them; (255, 128, 0) gives 0xFF8000.
	 */
	public static int toPlatformColor(int r, int g, int b) {
		return (r << 16) | (g << 8) | b;
	}

	public void setWidth(int width) {
		setDimensions(width, this.height);
	}

	public void setHeight(int height) {
		setDimensions(this.width, height);
	}

	/**
	 * Reallocates the image only when the size changes, which drops the old pixels; the viewport
	 * width and height reset to the new size but its origin is kept.
	 */
	public void setDimensions(int width, int height) {
		if (this.width != width || this.height != height) {
			this.backBuffer = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().createCompatibleImage(width, height, BufferedImage.TYPE_INT_RGB);
			this.pixelBuffer = createPixelBuffer(this.backBuffer);
			this.viewportW = width;
			this.width = width;
			this.viewportH = height;
			this.height = height;
			pack();
		}
	}

	/**
	 * The aspect ratio is turned into a whole-number fraction and each axis is multiplied by one
	 * part. For 1.5, which is 3/2, a 256 by 192 viewport gives 768 by 384.
	 */
	public Dimension getScreenSize(float pixelAspectRatio, boolean withoutBorders) {
		int[] fraction = asFraction(pixelAspectRatio);
		int w = withoutBorders ? viewportW - borderWidth : viewportW;
		int h = withoutBorders ? viewportH - borderHeight : viewportH;
		return new Dimension(w * fraction[0], h * fraction[1]);
	}

	/**
	 * Maps a canvas x to a buffer x relative to the left border. Without stretch it undoes the
	 * centring done in the toWindowX mapping. With width 256, scale 2, aspect 1, canvas 600 wide,
	 * viewportX 0 and left border 8, the offset is 16 + (600 - 512) / 2 = 60, so window x 60 maps
	 * to 0.
	 */
	public int toScreenX(int windowX) {
		if (stretch) {
			float scaleX = getScaleX();
			return (int)(windowX / scaleX + (viewportX - pixelsLeftBorder));
		}
		float scale = getScale() * pixelAspectRatio;
		int imageW = (int)(width * scale);
		int sX = -(int)((viewportX - pixelsLeftBorder) * scale) + (getWidth() - imageW) / 2;
		sX = (int)((windowX - sX) / scale);
		return sX;
	}

	/**
	 * Same as toScreenX for the vertical axis, with no aspect factor, because the aspect ratio
	 * only widens pixels.
	 */
	public int toScreenY(int windowY) {
		if (stretch) {
			float scaleY = getScaleY();
			return (int)(windowY / scaleY + (viewportY - pixelsTopBorder));
		}
		int imageH = (int)(height * getScale());
		int sY = -(int)((viewportY - pixelsTopBorder) * getScale()) + (getHeight() - imageH) / 2;
		sY = (int)((windowY - sY) / getScale());
		return sY;
	}

	/**
	 * Inverse of toScreenX; with the same numbers, buffer x 0 maps to window x 60.
	 */
	public int toWindowX(int sX) {
		if (stretch) {
			float scaleX = getScaleX();
			return (int)((sX - (viewportX - pixelsLeftBorder)) * scaleX);
		}
		float scale = getScale() * pixelAspectRatio;
		int imageW = (int)(width * scale);
		sX = (int)(sX * scale) + (-(int)((viewportX - pixelsLeftBorder) * scale) + (getWidth() - imageW) / 2);
		return sX;
	}

	public int toWindowY(int sY) {
		if (stretch) {
			float scaleY = getScaleY();
			return (int)((sY - (viewportY - pixelsTopBorder)) * scaleY);
		}
		int imageH = (int)(height * getScale());
		int wY = -(int)((viewportY - pixelsTopBorder) * getScale()) + (getHeight() - imageH) / 2;
		wY = (int)(sY * getScale()) + wY;
		return wY;
	}

	/**
	 * Canvas width divided by the widened viewport width; a 512 wide canvas over a 256 wide
	 * viewport at aspect 1 gives 2.0. Integer scaling fits only the part inside the borders, and a
	 * zero viewport falls back to getScale to avoid dividing by zero.
	 */
	private float getScaleX() {
		if (viewportW == 0) {
			return getScale();
		}
		if (integerScaling) {
			return getWidth() / ((viewportW - borderWidth) * pixelAspectRatio);
		}
		return getWidth() / (viewportW * pixelAspectRatio);
	}

	private float getScaleY() {
		if (viewportH == 0) {
			return getScale();
		}
		if (integerScaling) {
			return getHeight() / (float)(viewportH - borderHeight);
		}
		return getHeight() / (float)viewportH;
	}

	/**
	 * While a recorder stream is open no frame is reported as skippable, so callers keep drawing
	 * every frame for the recording.
	 */
	public boolean shouldSkipFrame() {
		if (framesToSkip > 0 && screenRecorderStream == null) {
			return true;
		}
		return false;
	}

	public void setColor(int x, int y, int color) {
		setColorDirect(pixelsLeftBorder + x, pixelsTopBorder + y, color);
	}

	/**
	 * The index is row-major over the full buffer width; the cursor is left on this pixel so
	 * setNextColor continues to its right.
	 */
	public void setColorDirect(int idx, int y, int color) {
		cursor = y * width + idx;
		pixelBuffer.setPixel(cursor, color);
	}

	public int getColorDirect(int idx, int y) {
		return pixelBuffer.getPixel(y * width + idx);
	}

	public void setNextColor(int color) {
		pixelBuffer.setPixel(++cursor, color);
	}

	public void skipNextColor() {
		++cursor;
	}

	public void setCursor(int x, int y) {
		setCursorDirect(pixelsLeftBorder + x, pixelsTopBorder + y);
	}

	/**
	 * Stores one before the target, because setNextColor pre-increments before writing.
	 */
	public void setCursorDirect(int x, int y) {
		cursor = x + y * width - 1;
	}

	public void setColor(int idx, int y, int length, int color) {
		setColorDirect(pixelsLeftBorder + idx, pixelsTopBorder + y, length, color);
	}

	/**
	 * Writes length pixels starting at row y, column idx. The cursor ends on the last one; with
	 * width 256, y 1, idx 10 and length 4 it ends at 269, so the next setNextColor writes index
	 * 270.
	 */
	public void setColorDirect(int idx, int y, int length, int color) {
		int i = y * width + idx;
		cursor = i + length;
		pixelBuffer.fill(i, cursor, color);
		--cursor;
	}

	/**
	 * Sets which part of the buffer is shown, and pack updates the preferred size to match.
	 */
	public void setViewport(int x, int y, int w, int h) {
		viewportX = x;
		viewportY = y;
		viewportW = w;
		viewportH = h;
		pack();
	}

	public void fill(int color) {
		pixelBuffer.fill(color);
	}

	public void clear() {
		fill(0);
		repaint();
	}

	/**
	 * Scales each channel and truncates; 0xFF8040 at 0.6 becomes 0x994C26.
	 */
	private static int darken(int rgb, double factor) {
		return toPlatformColor((int)(((rgb >> 16) & 0xFF) * factor), (int)(((rgb >> 8) & 0xFF) * factor), (int)((rgb & 0xFF) * factor));
	}

	private static BufferedImage createCompatibleImage(int w, int h, int type) {
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().createCompatibleImage(w, h, type);
	}

	/**
	 * Does nothing when the viewport is empty. A frame is recorded before the skip check, so
	 * recordings also get frames that are not shown.
	 */
	public void renderFrame(boolean blend) {
		if (this.viewportW <= 0 || this.viewportH <= 0) {
			return;
		}

		// A local copy is kept so that, if another thread swaps or clears the field during the
		// write, this stream can still be closed below once writing ends.
		OutputStream screenRecorderStream = this.screenRecorderStream;
		if (screenRecorderStream != null) {
			boolean cropBorders = this.screenRecorderCropBorders;
			recordingScreen = true;
			writeScreenToStream(screenRecorderStream, cropBorders);
			recordingScreen = false;
			if (this.screenRecorderStream != screenRecorderStream) {
				// Stream was closed or replaced
				try {
					screenRecorderStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (framesToSkip > 0) {
			// Frame skip
			--framesToSkip;
		} else {
			if (frameBlendingDisabled) {
				blend = false;
			}
			BufferedImage b = backBuffer;
			// Blending happens only when no frames are being skipped. The current frame is laid at
			// half opacity and the previous one over it at half opacity.
			if (blend && frameskip <= 0) {
				if (blendBackBuffer == null || blendBackBuffer.getWidth() != backBuffer.getWidth() || blendBackBuffer.getHeight() != backBuffer.getHeight()) {
					blendBackBuffer = createCompatibleImage(width, height, BufferedImage.TYPE_INT_RGB);
				}
				Graphics2D graphics = blendBackBuffer.createGraphics();
				graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_IN, 0.5f));
				graphics.drawImage(b, 0, 0, null);
				graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
				graphics.drawImage(prevBackBuffer, 0, 0, null);
				graphics.dispose();
				// The blended image is shown only when the previous frame also blended, because
				// prevBackBuffer is saved only on blended frames and may otherwise be stale.
				if (wasBlend) {
					b = blendBackBuffer;
				}
			}
			wasBlend = blend && frameskip <= 0;

			// Scale
			float scaleX = getScaleX();
			float scaleY = getScaleY();
			// The smaller axis scale keeps the whole viewport visible without distortion.
			float scale = Math.min(scaleX, scaleY);
			if (scanlines && scale > 1) {
				// Round down to an integer if scanlines are enabled
				scale = (int)scale;
			}
			this.scale = scale;
			if (integerScaling) {
				// Round down to an integer for integer scaling
				this.scale = Math.max(1, (int)scale);
			}
			scale = this.scale;
			int viewportY = this.viewportY;
			int viewportH = this.viewportH;
			// Scanlines need a whole scale of at least 2. Each buffer row becomes yScale rows (at
			// most 5) of a taller image, whose lower rows are darkened copies.
			if (scanlines && this.scale >= 2) {
				int[] pixels = pixelBuffer.getPixels();
				BufferedImage b2;
				int w = width;
				int h = height;

				// Round down to an integer for scanlines scaling
				this.scale = (int)this.scale;

				// Create image to apply scanlines
				int yScale = (int)this.scale;
				// Scales of 6 or more still use 5 rows, so paint later finds a height ratio of 5
				// and falls back to the plain buffer for those scales.
				if (yScale >= 6) yScale = 5;
				h *= yScale;
				if (scanlinesBackBuffer != null && scanlinesBackBuffer.getHeight() == h && scanlinesBackBuffer.getWidth() == width) {
					b2 = scanlinesBackBuffer;
				} else {
					b2 = createCompatibleImage(width, h, BufferedImage.TYPE_INT_RGB);
				}
				scanlinesBackBuffer = b2;
				int[] p = scanlinesPixels;
				if (p == null || p.length != h * w) {
					p = new int[h * w];
				}
				scanlinesPixels = p;

				/* Apply scanlines (using an integer factor) */
				for (int y = 0; y < height; y++) {
					int src = y * width;
					int dst = y * yScale * width;
					System.arraycopy(pixels, src, p, dst, w);
					// Five rows: original, 0.8, 0.8, 0.6, 0.6. The loop fills rows 1 and 3, then
					// each is copied one row down.
					if (yScale >= 5) {
						dst += w;
						int dst2 = dst + w + w;
						for (int x = 0; x < w; x++, src++) {
							p[dst++] = darken(pixels[src], 0.8);
							p[dst2++] = darken(pixels[src], 0.6);
						}
						System.arraycopy(p, dst - w, p, dst, w);
						System.arraycopy(p, dst2 - w, p, dst2, w);
					} else if (yScale >= 4) {
						dst += w;
						int dst2 = dst + w + w;
						for (int x = 0; x < w; x++, src++) {
							p[dst++] = darken(pixels[src], 0.8);
							p[dst2++] = darken(pixels[src], 0.6);
						}
						System.arraycopy(p, dst - w, p, dst, w);
					} else if (yScale >= 3) {
						dst += w;
						int dst2 = dst + w;
						for (int x = 0; x < w; x++, src++) {
							p[dst++] = darken(pixels[src], 0.8);
							p[dst2++] = darken(pixels[src], 0.6);
						}
					} else if (yScale >= 2) {
						dst += w;
						for (int x = 0; x < w; x++, src++, dst++) {
							p[dst] = darken(pixels[src], 0.6666666666666666);
						}
					}
				}
				// The image is now yScale times taller, so the vertical scale and the viewport
				// rows are changed to match; this.scale over scale then equals yScale.
				scale /= (float)yScale;
				viewportH *= yScale;
				viewportY *= yScale;

				// Apply scanlines buffer to show
				DataBuffer dataBuffer = b2.getRaster().getDataBuffer();
				// The finished rows are copied into the image's int raster in one pass.
				System.arraycopy(p, 0, ((DataBufferInt)dataBuffer).getData(), 0, p.length);
				b = b2;
			}
			if (crosshair[0] != null || crosshair[1] != null) {
				if (crosshair[0] != null && crosshair[0].isOnScreen()) {
					Graphics2D graphics = b.createGraphics();
					int x = crosshair[0].getX() + pixelsLeftBorder;
					int y = crosshair[0].getY() + pixelsTopBorder;
					graphics.setColor(Color.WHITE);
					// Drawn into the image being shown, which may be backBuffer itself. The
					// vertical position and size are multiplied by this.scale over scale, which is
					// yScale for the scanline image and 1 otherwise.
					graphics.drawOval(x - crosshairRadius[0], (int)((y - crosshairRadius[0]) * this.scale / scale), crosshairRadius[0] * 2, (int)(crosshairRadius[0] * 2 * this.scale / scale));
					graphics.dispose();
				}
				if (crosshair[1] != null && crosshair[1].isOnScreen()) {
					Graphics2D graphics = b.createGraphics();
					int x = crosshair[1].getX() + pixelsLeftBorder;
					int y = crosshair[1].getY() + pixelsTopBorder;
					graphics.setColor(Color.GREEN);
					graphics.drawOval(x - crosshairRadius[1], (int)((y - crosshairRadius[1]) * this.scale / scale), crosshairRadius[1] * 2, (int)(crosshairRadius[1] * 2 * this.scale / scale));
					graphics.dispose();
				}
			}
			if (buffer != null) {
				// Repeats drawing while the buffer strategy reports restored contents, so a frame
				// lost to a surface reset is redrawn.
				do {
					Graphics2D graphics = (Graphics2D)buffer.getDrawGraphics();

					if (isFilterEnabled() && isHardwareAccelerated()) {
						graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
					}

					float scale2 = this.scale * pixelAspectRatio;
					int imageW = (int)(viewportW * scale2);
					int imageH = (int)(viewportH * scale);

					// Center screen
					int sX = (getWidth() - imageW) / 2;
					int sY = (getHeight() - imageH) / 2;

					// Clears the letterbox area around the centred image.
					graphics.setColor(getBackground());
					graphics.fillRect(0, 0, getWidth(), getHeight());

					if (stretch) {
						// Stretched scanlines fill the full width but keep the computed height,
						// centred vertically, so the row pattern stays even.
						if (scanlines && this.scale >= 2) {
							graphics.drawImage(b, 0, sY, getWidth(), sY + imageH, viewportX, viewportY, viewportX + viewportW, viewportY + viewportH, null);
						} else {
							graphics.drawImage(b, 0, 0, getWidth(), getHeight(), viewportX, viewportY, viewportX + viewportW, viewportY + viewportH, null);
						}
					} else {
						graphics.drawImage(b, sX, sY, sX + imageW, sY + imageH, viewportX, viewportY, viewportX + viewportW, viewportY + viewportH, null);
					}

					if (hasSelectionCursor) {
						// XOR drawing keeps the selection box visible over any colour.
						graphics.setXORMode(Color.WHITE);
						graphics.drawRect(toWindowX(selectionCursorX), toWindowY(selectionCursorY), (int)(selectionCursorW * (stretch ? getScaleX() : this.scale) * pixelAspectRatio), (int)(selectionCursorH * (stretch ? getScaleY() : this.scale)));
					}

					renderOverlays(graphics);

					graphics.dispose();
				} while (buffer.contentsRestored());

				/* Save data and show */
				if (blend && frameskip <= 0) {
					// Saves this frame after presenting so the next blended frame has something to
					// mix with.
					if (prevBackBuffer == null || prevBackBuffer.getWidth() != backBuffer.getWidth() || prevBackBuffer.getHeight() != backBuffer.getHeight()) {
						prevBackBuffer = createCompatibleImage(backBuffer.getWidth(), backBuffer.getHeight(), BufferedImage.TYPE_INT_RGB);
					}
					backBuffer.copyData(prevBackBuffer.getRaster());
				}
				// A frozen image is drawn but not flipped; setFreezeImage shows it when the freeze
				// ends.
				if (!freezeImage && !buffer.contentsLost()) {
					buffer.show();
					Toolkit.getDefaultToolkit().sync();
				}
			}
			frames++;
			// Restarts the skip countdown and stamps the time that setSelectionCursor and paint
			// test against 50 ms.
			framesToSkip = frameskip;
			lastFrameMillis = System.currentTimeMillis();
		}
	}

	/**
	 * Overlay coordinates are either canvas pixels or buffer pixels; buffer ones go through
	 * toWindowX and toWindowY, and the size comes from converting the far corner. Any exception
	 * ends the overlay pass silently, so the frame is still shown, but onAfterRender is then not
	 * called.
	 */
	private void renderOverlays(Graphics2D graphics) {
		if (overlays == null) {
			return;
		}
		try {
			overlays.onBeforeRender();
			for (int i = 0, l = overlays.getOverlayCount(); i < l; ++i) {
				if (!overlays.isVisible(i)) {
					continue;
				}
				graphics.setColor(overlays.getColor(i));
				int x, y, w, h;
				if (overlays.useWindowCoords(i)) {
					x = overlays.getX(i);
					y = overlays.getY(i);
					w = overlays.getWidth(i);
					h = overlays.getHeight(i);
				} else {
					x = toWindowX(overlays.getX(i));
					y = toWindowY(overlays.getY(i));
					w = toWindowX(overlays.getX(i) + overlays.getWidth(i)) - x;
					h = toWindowY(overlays.getY(i) + overlays.getHeight(i)) - y;
				}
				graphics.setStroke(overlays.getStroke(i));
				switch (overlays.getType(i)) {
					case LINE:
						graphics.drawLine(x, y, x + w, y + h);
						break;

					case RECTANGLE:
						if (overlays.isFill(i)) {
							graphics.fillRect(x, y, w, h);
						} else {
							graphics.drawRect(x, y, w, h);
						}
						break;

					case ELLIPSE:
						if (overlays.isFill(i)) {
							graphics.fillOval(x, y, w, h);
						} else {
							graphics.drawOval(x, y, w, h);
						}
						break;

					case TEXT:
						graphics.setFont(overlays.getFont(i, graphics.getFont()));
						// drawString places text on its baseline, so the overlay height is added
						// to put the text's top near y.
						graphics.drawString(overlays.getText(i), x, y + overlays.getHeight(i));
						break;
				}
			}
			overlays.onAfterRender();
		} catch (Exception ex) {
		}
	}

	public void setOverlays(OverlayModel overlays) {
		this.overlays = overlays != null ? new DisplayWindowOverlayModel(overlays) : null;
	}

	public void setFreezeImage(boolean freezeImage) {
		boolean wasFreeze = this.freezeImage;
		this.freezeImage = freezeImage;
		// Shows the frame drawn while frozen as soon as the freeze is lifted.
		if (wasFreeze && !freezeImage && !buffer.contentsLost()) {
			buffer.show();
		}
	}

	/**
	 * Sets the preferred size to the viewport times desiredScale, with the aspect ratio applied to
	 * width and rounded up; 256 by 192 at scale 2 and aspect 1.5 asks for 768 by 384. The size is
	 * only set on the event thread and when not stretching, but scale is always reset to
	 * desiredScale.
	 */
	public void pack() {
		if (this.viewportW > 0 && this.viewportH > 0) {
			if (!stretch && SwingUtilities.isEventDispatchThread()) {
				setPreferredSize(null);
				setPreferredSize(new Dimension((int)Math.ceil(this.viewportW * desiredScale * pixelAspectRatio), (int)Math.ceil(this.viewportH * desiredScale)));
			}
		}
		scale = desiredScale;
	}

	/**
	 * Stretch and integer scaling exclude each other; turning one on turns the other off.
	 */
	public void setStretch(boolean stretch) {
		this.stretch = stretch;
		if (stretch) {
			integerScaling = false;
		}
		repaint();
	}

	public boolean isStretch() {
		return stretch;
	}

	public void setFrameBlendingDisabled(boolean frameBlending) {
		this.frameBlendingDisabled = frameBlending;
	}

	public boolean isFrameBlendingDisabled() {
		return frameBlendingDisabled;
	}

	public void setScale(float scale) {
		if (scale < 1) {
			scale = 1;
		}
		this.desiredScale = scale;
		pack();
	}

	/**
	 * Falls back to desiredScale while scale is still below 1, as before init or pack.
	 */
	public float getScale() {
		if (scale >= 1f) {
			return scale;
		}
		return desiredScale;
	}

	public void setPixelAspectRatio(float pixelAspectRatio) {
		this.pixelAspectRatio = pixelAspectRatio;
		pack();
	}

	public float getPixelAspectRatio() {
		return pixelAspectRatio;
	}

	public void setIntegerScaling(boolean integerScaling) {
		this.integerScaling = integerScaling;
		if (integerScaling) {
			stretch = false;
		}
		repaint();
	}

	public boolean isIntegerScaling() {
		return integerScaling;
	}

	public void setFrameskip(int frameskip) {
		this.frameskip = frameskip;
	}

	public int getFrameskip() {
		return frameskip;
	}

	public void increaseFrameskip() {
		++frameskip;
	}

	public void decreaseFrameskip() {
		if (frameskip > 0) {
			frameskip--;
		}
	}

	/**
	 * Read-and-reset, so successive calls give the frames presented in each interval;
	 * getFrameNumber reads without resetting.
	 */
	public int getFrameCount() {
		int frames = this.frames;
		this.frames = 0;
		return frames;
	}

	public int getFrameNumber() {
		return frames;
	}

	public void setFilterEnabled(boolean enabled) {
		this.filterEnabled = enabled;
	}

	public boolean isFilterEnabled() {
		return filterEnabled;
	}

	/**
	 * Enabling truncates the current scale to a whole number. Disabling refits to the smaller axis
	 * scale, but only when it differs from the current scale by more than 0.01.
	 */
	public void setScanlinesEnabled(boolean enabled) {
		this.scanlines = enabled;
		if (enabled) {
			scale = (int)scale;
		} else {
			float scaleX = getScaleX();
			float scaleY = getScaleY();
			float scale = getScale();
			if (scaleX < scaleY) {
				// Apply horizontal diff
				if (Math.abs(scaleX - scale) > 0.01f) {
					scale = scaleX;
				}
			} else {
				// Apply vertical diff
				if (Math.abs(scaleY - scale) > 0.01f) {
					scale = scaleY;
				}
			}
			this.scale = scale;
		}
	}

	public boolean isScanlinesEnabled() {
		return scanlines;
	}

	public BufferedImage getCurrentImage(float pixelAspectRatio) {
		return getCurrentImage(pixelAspectRatio, false);
	}

	public BufferedImage getCurrentImage(float pixelAspectRatio, boolean withoutBorders) {
		return getCurrentImage(pixelAspectRatio, withoutBorders, null);
	}

	/**
	 * Copies the viewport, optionally cropped to the borders, into an image scaled by the aspect
	 * fraction. A supplied image is reused as is and only its top-left w2 by h2 area is drawn.
	 */
	public BufferedImage getCurrentImage(float pixelAspectRatio, boolean withoutBorders, BufferedImage img) {
		int[] ar = asFraction(pixelAspectRatio);
		int w = withoutBorders ? viewportW - borderWidth : viewportW;
		int h = withoutBorders ? viewportH - borderHeight : viewportH;
		int viewportX = withoutBorders ? this.viewportX + pixelsLeftBorder : this.viewportX;
		int viewportY = withoutBorders ? this.viewportY + pixelsTopBorder : this.viewportY;
		int w2 = w * ar[0];
		int h2 = h * ar[1];
		if (img == null) {
			img = new BufferedImage(w2, h2, backBuffer.getType());
		}
		Graphics2D graphics = img.createGraphics();
		graphics.drawImage(backBuffer, 0, 0, w2, h2, viewportX, viewportY, viewportX + w, viewportY + h, null);
		graphics.dispose();
		return img;
	}

	public void writeScreenToFile(File pngFile, boolean withoutBorders) {
		try {
			BufferedImage screen = getCurrentImage(this.pixelAspectRatio, withoutBorders);
			ImageIO.write(screen, "png", pngFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes 3 bytes per pixel (red, green, blue), row by row, with no header, so a 256 by 192
	 * frame is 147456 bytes. The image is cached and reused for later frames. An IO error stops
	 * recording: when called from renderFrame, recordingScreen is still true, so the field is
	 * cleared here and renderFrame closes the stream.
	 */
	public void writeScreenToStream(OutputStream os, boolean withoutBorders) {
		BufferedImage image = getCurrentImage(1, withoutBorders, screenRecorderImage);
		screenRecorderImage = image;
		try {
			for (int y = 0; y < image.getHeight(); ++y) {
				for (int x = 0; x < image.getWidth(); ++x) {
					int argb = image.getRGB(x, y);
					os.write((argb >> 16) & 0xFF);
					os.write((argb >>  8) & 0xFF);
					os.write(argb & 0xFF);
				}
			}
			recordedScreens++;
		} catch (IOException e) {
			closeRecorderStream(screenRecorderStream);
			e.printStackTrace();
		}
	}

	/**
	 * Skips the close while a write is in progress, leaving renderFrame to close it, but always
	 * clears the recorder fields.
	 */
	private void closeRecorderStream(OutputStream os) {
		if (!recordingScreen && os != null) {
			try {
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		recordingScreen = false;
		screenRecorderStream    = null;
		screenRecorderImage     = null;
	}

	/**
	 * The old stream is closed first. The counter is reset only for a new stream, so the count can
	 * still be read after recording stops.
	 */
	public void setScreenRecorderStream(OutputStream screenRecorderStream, boolean withoutBorders) {
		closeRecorderStream(this.screenRecorderStream);

		// Reset counter when a new stream is set
		if (screenRecorderStream != null) {
			recordedScreens = 0;
		}

		this.screenRecorderStream = screenRecorderStream;
		this.screenRecorderCropBorders = withoutBorders;
	}

	public int getRecordedScreens() {
		return recordedScreens;
	}

	/**
	 * Builds continued-fraction convergents h/k until they are within 0.1% of a. For 1.5, the
	 * first step gives 1/1 and the second gives 3/2, which is exact. 0 gives 0/1, and a negative
	 * value negates both parts.
	 */
	private static int[] asFraction(float a) {
		if (a < 0) {
			int[] fraction = asFraction(-a);
			fraction[0] = -fraction[0];
			fraction[1] = -fraction[1];
			return fraction;
		}

		double epsilon = a * 0.001;
		double err = a;
		double h = 1;
		double lastH = 0;
		double k = 0;
		double lastK = 1;
		do {
			double x = Math.floor(err);
			double tmp = h;
			h = x * h + lastH;
			lastH = tmp;
			tmp = k;
			k = x * k + lastK;
			lastK = tmp;
			err = 1.0 / (err - x);
		} while (Math.abs(a - h / k) > epsilon);
		return new int[] { (int)h, (int)k };
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);

		if (viewportW > 0 && viewportH > 0 && !stretch && isValid() && lastFrameMillis > 0 && System.currentTimeMillis() - lastFrameMillis > 50) {
			// Scale screen to fit the window
			float scaleX = getScaleX();
			float scaleY = getScaleY();

			float scale = Math.min(scaleX, scaleY);
			if (scanlines && scale > 1) {
				// Round down to an integer if scanlines are enabled
				scale = (int)scale;
			}
			this.scale = scale;
			if (integerScaling) {
				// Round down to an integer for integer scaling
				this.scale = Math.max(1, (int)scale);
			}
		}

		float scale = this.scale * pixelAspectRatio;
		float scale2 = this.scale;
		int viewportH = this.viewportH;
		int viewportY = this.viewportY;
		BufferedImage img = backBuffer;
		if (scanlines && scanlinesBackBuffer != null && this.scale >= 2 && (scanlinesBackBuffer.getHeight() / height) == (int)this.scale) {
			img = scanlinesBackBuffer;
			scale2 /= this.scale;
			viewportH *= this.scale;
			viewportY *= this.scale;
		}
		if (img != null) {
			// Center screen
			int imageW = (int)(viewportW * scale);
			int imageH = (int)(viewportH * scale2);
			int sX = (getWidth() - imageW) / 2;
			int sY = (getHeight() - imageH) / 2;

			if (stretch) {
				if (scanlines && this.scale >= 2) {
					g.drawImage(img, 0, sY, getWidth(), sY + imageH, viewportX, viewportY, viewportX + viewportW, viewportY + viewportH, null);
				} else {
					g.drawImage(img, 0, 0, getWidth(), getHeight(), viewportX, viewportY, viewportX + viewportW, viewportY + viewportH, null);
				}
			} else {
				g.drawImage(img, sX, sY, sX + imageW, sY + imageH, viewportX, viewportY, viewportX + viewportW, viewportY + viewportH, null);
			}
		}
	}

}

package common;

import java.awt.image.BufferedImage;

/**
 * A {@link PixelBuffer} for an image of any type, going through
 * {@link BufferedImage#setRGB} and {@link BufferedImage#getRGB}.
 */
public class CompatiblePixelBuffer implements PixelBuffer {
	private final BufferedImage image;
	private final int width;

	public CompatiblePixelBuffer(BufferedImage image) {
		this.image = image;
		this.width = image.getWidth();
	}

	@Override
	public void setPixel(int index, int rgb) {
		// Pixels run row by row, e.g. with width 160, index 321 is x 1, y 2.
		image.setRGB(index % width, index / width, rgb);
	}

	@Override
	public int getPixel(int index) {
		// Alpha is masked off, so pixels are 0xRRGGBB values.
		return image.getRGB(index % width, index / width) & 0xFFFFFF;
	}

	@Override
	public void fill(int from, int to, int rgb) {
		for (int i = from; i < to; i++) {
			setPixel(i, rgb);
		}
	}

	@Override
	public void fill(int rgb) {
		fill(0, width * image.getHeight(), rgb);
	}

	/**
	 * @return a copy of the pixels
	 */
	@Override
	public int[] getPixels() {
		// Passing null makes getRGB allocate a new array, so it can be changed without touching
		// the image.
		int[] pixels = image.getRGB(0, 0, width, image.getHeight(), null, 0, width);
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] &= 0xFFFFFF;
		}
		return pixels;
	}
}

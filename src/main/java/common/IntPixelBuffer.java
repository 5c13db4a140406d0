package common;

import java.awt.image.DataBufferInt;
import java.util.Arrays;

/**
 * A {@link PixelBuffer} that writes straight into the data of an image of
 * type {@link java.awt.image.BufferedImage#TYPE_INT_RGB}.
 */
public class IntPixelBuffer implements PixelBuffer {
	private final int[] pixels;

	public IntPixelBuffer(DataBufferInt dataBuffer) {
		// getData returns the image's backing array, so every write here changes the image
		// directly.
		pixels = dataBuffer.getData();
	}

	@Override
	public void setPixel(int index, int rgb) {
		// An index outside the image throws ArrayIndexOutOfBoundsException.
		pixels[index] = rgb;
	}

	@Override
	public int getPixel(int index) {
		return pixels[index];
	}

	@Override
	public void fill(int from, int to, int rgb) {
		Arrays.fill(pixels, from, to, rgb);
	}

	@Override
	public void fill(int rgb) {
		Arrays.fill(pixels, rgb);
	}

	/**
	 * @return the image's own data
	 */
	@Override
	public int[] getPixels() {
		return pixels;
	}
}

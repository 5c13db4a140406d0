package common;

/**
 * The pixels of an image, addressed by index (y * width + x), with colors as
 * 0xRRGGBB.
 */
public interface PixelBuffer {
	/**
	 * For example x 3, y 2 in a 160-pixel-wide image is index 2 * 160 + 3 = 323.
	 */
	void setPixel(int index, int rgb);

	int getPixel(int index);

	/**
	 * Sets the pixels from index from up to, not including, index to.
	 */
	void fill(int from, int to, int rgb);

	void fill(int rgb);

	/**
	 * @return the pixels, in rows from top to bottom
	 */
	int[] getPixels();
}

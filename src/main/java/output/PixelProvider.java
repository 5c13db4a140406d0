package output;

/**
 * Gives the picture of a whole frame dot by dot, including blanking, with what each dot shows.
 */
public interface PixelProvider {
	/**
	 * The current beam position packed as frame, line and timer.
	 */
	public int getTimestamp();
	public int getFrame();
	/**
	 * Fills one RGB value per dot, getDotsPerLine() dots for each of getNumScanlines() lines.
	 */
	public void getPixels(int[] pixels);
	/**
	 * y is a line and x a dot of the whole frame that getPixels fills, blanking included.
	 */
	public String getMode(int y, int x);
	public String getPixelDescription(int y, int x);
	public int getDotsPerLine();
	public int getNumScanlines();
}

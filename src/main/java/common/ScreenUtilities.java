package common;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;

/**
 * Helpers for the screens of the desktop.
 */
public final class ScreenUtilities {
	private ScreenUtilities() {
	}

	/**
	 * Returns the screen that shows the point (x, y) of the desktop, or null if none does.
	 */
	public static GraphicsDevice getScreenAt(int x, int y) {
		for (GraphicsDevice screen : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
			// Bounds are in desktop coordinates, so a screen left of or above the main one has
			// negative x or y; the first screen containing the point wins.
			if (screen.getDefaultConfiguration().getBounds().contains(x, y)) {
				return screen;
			}
		}
		return null;
	}
}

package common;

import java.awt.Desktop;
import java.awt.Image;
import java.awt.Taskbar;

/**
 * Desktop integration through the java.awt API.
 */
public final class AwtUtilities {
	private AwtUtilities() {
	}

	/**
	 * Makes the system's quit request run runnable and then quit.
	 * @throws UnsupportedOperationException if the desktop has no quit handler
	 */
	public static void setQuitHandler(final Runnable runnable) {
		if (!Desktop.isDesktopSupported()) {
			throw new UnsupportedOperationException("Desktop is not supported");
		}
		// The runnable runs before performQuit; if it throws, the quit is not performed.
		Desktop.getDesktop().setQuitHandler((e, response) -> {
			runnable.run();
			response.performQuit();
		});
	}

	/**
	 * Sets the application's icon in the task bar or dock.
	 * @throws UnsupportedOperationException if the task bar has no icon image
	 */
	public static void setIconImage(Image image) {
		if (!Taskbar.isTaskbarSupported()) {
			throw new UnsupportedOperationException("Taskbar is not supported");
		}
		Taskbar.getTaskbar().setIconImage(image);
	}
}

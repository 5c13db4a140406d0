/*
 * Tells whether the JVM runs on Windows.
 */
package common;

/**
 * Helpers for Windows.
 */
public final class WindowsUtilities {
	private WindowsUtilities() {
	}

	public static boolean isWindows() {
		// Any os.name that starts with "Windows" counts.
		return System.getProperty("os.name").startsWith("Windows");
	}
}

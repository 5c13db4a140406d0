package util.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers for streams.
 */
public final class IOUtilities {
	private IOUtilities() {
	}

	/**
	 * Reads the stream to its end and closes it.
	 * @return the bytes read
	 */
	public static byte[] toByteArray(InputStream in) throws IOException {
		// The stream is closed even when reading throws.
		try (in) {
			return in.readAllBytes();
		}
	}
}

package util;

/**
 * An iterator over {@code int}s, analogous to {@link java.util.Iterator}
 * but without boxing.
 */
public interface IntIterator {
	/**
	 * Check this before next, which throws rather than returning a marker value.
	 */
	boolean hasNext();

	/**
	 * @throws java.util.NoSuchElementException if there are no more elements
	 */
	int next();

	/**
	 * Removes the element last returned by {@link #next()}.
	 * @throws IllegalStateException if next has not been called, or remove
	 *            was already called after the last call to next
	 */
	void remove();
}

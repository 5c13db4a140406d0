package util.set;

/**
 * A set of {@code int}s, analogous to {@link java.util.Set} but without boxing.
 */
public interface IntSet {
	/**
	 * @return true if the set did not already contain value
	 */
	boolean add(int value);

	/**
	 * Only add and contains are required; removal exists in IntHashSet alone.
	 */
	boolean contains(int value);
}

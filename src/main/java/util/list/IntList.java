package util.list;

/**
 * An ordered collection of {@code int}s, analogous to {@link java.util.List}
 * but without boxing.
 * @see AbstractIntList
 * @see IntArrayList
 */
public interface IntList {
	int size();

	boolean isEmpty();

	/**
	 * True exactly when indexOf would return an index other than -1.
	 */
	boolean contains(int value);

	/**
	 * @return the index of the first occurrence of value, or -1 if there is none
	 */
	int indexOf(int value);

	int get(int index);

	/**
	 * @return the value previously at index
	 */
	int set(int index, int value);

	boolean add(int value);

	/**
	 * Removes the element at index.
	 * @return the removed value
	 */
	int remove(int index);

	boolean addAll(IntList list);

	int[] toArray();

	void clear();

	/**
	 * Bounds are fromIndex inclusive and toIndex exclusive, as in java.util.List.
	 */
	IntList subList(int fromIndex, int toIndex);
}

package util.set;

import java.util.Arrays;
import java.util.HashSet;

/**
 * An {@link IntSet} backed by a {@link HashSet}.
 * {@link #keys()} returns the elements in ascending order.
 */
public class IntHashSet implements IntSet {
	private final HashSet<Integer> set;

	public IntHashSet() {
		set = new HashSet<>();
	}

	/**
	 * Passed to HashSet as is; a negative capacity makes it throw IllegalArgumentException.
	 */
	public IntHashSet(int initialCapacity) {
		set = new HashSet<>(initialCapacity);
	}

	@Override
	public boolean add(int value) {
		return set.add(value);
	}

	@Override
	public boolean contains(int value) {
		return set.contains(value);
	}

	/**
	 * @return true if the set contained value
	 */
	public boolean remove(int value) {
		return set.remove(value);
	}

	public boolean isEmpty() {
		return set.isEmpty();
	}

	public int size() {
		return set.size();
	}

	public void clear() {
		set.clear();
	}

	/**
	 * @return the elements in ascending order
	 */
	public int[] keys() {
		int[] keys = new int[set.size()];
		int i = 0;
		for (int key : set) {
			keys[i++] = key;
		}
		// Sorted because HashSet iteration has no order.
		Arrays.sort(keys);
		return keys;
	}
}

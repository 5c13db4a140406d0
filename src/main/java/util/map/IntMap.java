package util.map;

import java.util.BitSet;
import java.util.Set;

/**
 * A map from {@code int} keys to {@code int} values.
 * Methods that return a value return {@link Integer#MIN_VALUE} when the key
 * has no mapping, so {@code Integer.MIN_VALUE} cannot be told apart from a
 * missing mapping by these methods; use {@link #containsKey(int)} for that.
 */
public interface IntMap {
	/**
	 * A key-value pair of an {@code IntMap}.
	 */
	interface Entry {
		int getKey();

		int getValue();
	}

	/**
	 * @return the value of key, or Integer.MIN_VALUE if there is none
	 */
	int get(int key);

	/**
	 * @return the previous value of key, or Integer.MIN_VALUE if there was none
	 */
	int put(int key, int value);

	/**
	 * @return the removed value of key, or Integer.MIN_VALUE if there was none
	 */
	int remove(int key);

	boolean containsKey(int key);

	/**
	 * In HashIntMap this scans every value, so it takes time in proportion to the size.
	 */
	boolean containsValue(int value);

	boolean isEmpty();

	int size();

	void clear();

	/**
	 * @return a new BitSet with the bits of all keys set
	 */
	BitSet keyBitSet();

	/**
	 * In HashIntMap a snapshot that does not follow later changes to the map.
	 */
	Set<Entry> entrySet();
}

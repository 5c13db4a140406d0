package util.map;

import java.util.BitSet;
import java.util.Collection;
import java.util.Set;

/**
 * A map from {@code int} keys to values of type V, analogous to
 * {@link java.util.Map} but without boxing the keys.
 * @param <V> the type of the values
 */
public interface Map<V> {
	/**
	 * A key-value pair of a {@code Map}.
	 * @param <V> the type of the value
	 */
	interface Entry<V> {
		int getKey();

		V getValue();
	}

	/**
	 * @return the value of key, or null if there is none
	 */
	V get(int key);

	/**
	 * @return the previous value of key, or null if there was none
	 */
	V put(int key, V value);

	/**
	 * @return the removed value of key, or null if there was none
	 */
	V remove(int key);

	boolean containsKey(int key);

	boolean isEmpty();

	int size();

	void clear();

	/**
	 * @return the keys in ascending order
	 */
	int[] keySet();

	/**
	 * @return a new BitSet with the bits of all keys set
	 */
	BitSet keyBitSet();

	/**
	 * In HashMap a live view; values can repeat and can be null.
	 */
	Collection<V> values();

	/**
	 * Entries come in no key order; keySet gives the keys sorted.
	 */
	Set<Entry<V>> entrySet();
}

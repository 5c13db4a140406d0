package util.map;

/**
 * A one-to-one map between {@code int} keys and {@code int} values that can
 * be looked up both ways. Putting a key or a value that is already mapped
 * replaces its old pair. Lookups that find nothing return
 * {@link Integer#MIN_VALUE}.
 */
public interface IntBiMap {
	/**
	 * @return the value of key, or Integer.MIN_VALUE if there is none
	 */
	int get(int key);

	/**
	 * @return the key of value, or Integer.MIN_VALUE if there is none
	 */
	int getKey(int value);

	/**
	 * Maps key to value, removing any other pair that had this key or this value.
	 * @return the previous value of key, or Integer.MIN_VALUE if there was none
	 */
	int put(int key, int value);

	/**
	 * Removes the pair of key.
	 * @return the removed value, or Integer.MIN_VALUE if there was none
	 */
	int remove(int key);

	/**
	 * Removes the pair of value.
	 * @return the removed key, or Integer.MIN_VALUE if there was none
	 */
	int removeValue(int value);

	/**
	 * Tells a missing key from one mapped to Integer.MIN_VALUE, which get cannot.
	 */
	boolean containsKey(int key);

	/**
	 * Empties both directions, so get and getKey find nothing afterwards.
	 */
	void clear();
}

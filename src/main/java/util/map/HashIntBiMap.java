/*
 * Keeps two hash maps in step, one from key to value and one from value to key, so both lookup
 * directions are a single get, and every change updates both maps.
 */
package util.map;

/**
 * An {@link IntBiMap} backed by two {@link HashIntMap}s, one for each direction.
 */
public class HashIntBiMap implements IntBiMap {
	private final IntMap values = new HashIntMap();
	private final IntMap keys = new HashIntMap();

	@Override
	public int get(int key) {
		return values.get(key);
	}

	@Override
	public int getKey(int value) {
		return keys.get(value);
	}

	@Override
	public int put(int key, int value) {
		// Clearing the key's old pair and then the value's old pair keeps both maps one-to-one;
		// with 1→5 and 2→6, put(1, 6) leaves only 1→6 and returns 5.
		int previous = remove(key);
		removeValue(value);
		values.put(key, value);
		keys.put(value, key);
		return previous;
	}

	@Override
	public int remove(int key) {
		// Checked first because a missing key reads as Integer.MIN_VALUE, which would otherwise be
		// removed from the reverse map as if it were a stored value.
		if (!values.containsKey(key)) {
			return Integer.MIN_VALUE;
		}
		int value = values.remove(key);
		keys.remove(value);
		return value;
	}

	@Override
	public int removeValue(int value) {
		if (!keys.containsKey(value)) {
			return Integer.MIN_VALUE;
		}
		int key = keys.remove(value);
		values.remove(key);
		return key;
	}

	@Override
	public boolean containsKey(int key) {
		return values.containsKey(key);
	}

	@Override
	public void clear() {
		values.clear();
		keys.clear();
	}
}

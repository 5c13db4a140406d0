/*
 * Wraps a java.util.HashMap of boxed Integers and turns every null result for a missing key into
 * Integer.MIN_VALUE. A stored Integer.MIN_VALUE therefore looks the same as a missing key unless
 * containsKey is asked.
 */
package util.map;

import java.util.BitSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An {@link IntMap} backed by a {@link java.util.HashMap}.
 */
public class HashIntMap implements IntMap {
	private final java.util.HashMap<Integer, Integer> map = new java.util.HashMap<>();

	@Override
	public int get(int key) {
		Integer value = map.get(key);
		return value != null ? value : Integer.MIN_VALUE;
	}

	@Override
	public int put(int key, int value) {
		Integer previous = map.put(key, value);
		return previous != null ? previous : Integer.MIN_VALUE;
	}

	@Override
	public int remove(int key) {
		Integer previous = map.remove(key);
		return previous != null ? previous : Integer.MIN_VALUE;
	}

	@Override
	public boolean containsKey(int key) {
		return map.containsKey(key);
	}

	@Override
	public boolean containsValue(int value) {
		return map.containsValue(value);
	}

	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public void clear() {
		map.clear();
	}

	@Override
	public BitSet keyBitSet() {
		// BitSet.set throws IndexOutOfBoundsException for a negative index, so a map holding a
		// negative key cannot produce its bit set.
		BitSet keys = new BitSet();
		for (int key : map.keySet()) {
			keys.set(key);
		}
		return keys;
	}

	/**
	 * @return a snapshot of the entries; changing it does not change the map
	 */
	@Override
	public Set<Entry> entrySet() {
		// Entries are copied in the HashMap's iteration order, and each one is a new anonymous
		// object, so no two entries are merged by the set.
		Set<Entry> entries = new LinkedHashSet<>();
		for (final java.util.Map.Entry<Integer, Integer> e : map.entrySet()) {
			// Unboxing here fixes each pair when it is copied, so later puts and removes do not
			// show in the returned set.
			final int key = e.getKey(), value = e.getValue();
			entries.add(new Entry() {
				@Override
				public int getKey() {
					return key;
				}

				@Override
				public int getValue() {
					return value;
				}
			});
		}
		return entries;
	}
}

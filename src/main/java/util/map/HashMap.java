package util.map;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A {@link Map} backed by a {@link java.util.HashMap}.
 * @param <V> the type of the values
 */
public class HashMap<V> implements Map<V> {
	private final java.util.HashMap<Integer, V> map;

	public HashMap() {
		map = new java.util.HashMap<>();
	}

	/**
	 * Creates a map with the same mappings as map. The values themselves are
	 * not copied.
	 */
	public HashMap(HashMap<V> map) {
		// Copies the mappings, so later puts or removes on either map do not affect the other.
		this.map = new java.util.HashMap<>(map.map);
	}

	@Override
	public V get(int key) {
		return map.get(key);
	}

	@Override
	public V put(int key, V value) {
		return map.put(key, value);
	}

	@Override
	public V remove(int key) {
		return map.remove(key);
	}

	@Override
	public boolean containsKey(int key) {
		return map.containsKey(key);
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
	public int[] keySet() {
		int[] keys = new int[map.size()];
		int i = 0;
		for (int key : map.keySet()) {
			keys[i++] = key;
		}
		// Sorted because the backing hash map iterates in no key order.
		Arrays.sort(keys);
		return keys;
	}

	@Override
	public BitSet keyBitSet() {
		// Keys must be non-negative here; BitSet.set throws IndexOutOfBoundsException for a
		// negative index.
		BitSet keys = new BitSet();
		for (int key : map.keySet()) {
			keys.set(key);
		}
		return keys;
	}

	/**
	 * @return a view of the values; removing from it removes from the map
	 */
	@Override
	public Collection<V> values() {
		// Not a copy: later puts to the map also show up in this collection.
		return map.values();
	}

	/**
	 * @return a snapshot of the entries; changing it does not change the map
	 */
	@Override
	public Set<Entry<V>> entrySet() {
		// LinkedHashSet keeps the order in which the backing map iterated its entries.
		Set<Entry<V>> entries = new LinkedHashSet<>();
		for (final java.util.Map.Entry<Integer, V> e : map.entrySet()) {
			final int key = e.getKey();
			final V value = e.getValue();
			entries.add(new Entry<V>() {
				@Override
				public int getKey() {
					return key;
				}

				@Override
				public V getValue() {
					return value;
				}
			});
		}
		return entries;
	}
}

package disassembler;

import java.util.Set;

import util.map.HashMap;
import util.map.Map;

/**
 * A map of int keys laid over a parent map: values put go into the top layer, and a key missing there is looked up
 * in the parent. Copying a state copies only a reference to its memory this way.
 */
public class HashMapStack<V> {

	private final HashMapStack<V> parent;
	private final HashMap<V> top = new HashMap<>();

	public HashMapStack() {
		this(null);
	}

	public HashMapStack(HashMapStack<V> parent) {
		this.parent = parent;
	}

	public V get(int key) {
		// The search walks up from this layer, and the nearest layer holding the key wins.
		for (HashMapStack<V> layer = this; layer != null; layer = layer.parent) {
			V value = layer.top.get(key);
			// A null value counts as absent, so it can't hide a parent's value for that key.
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	public void put(int key, V value) {
		// Writes go only to this layer and parents never change, so layers that share a parent
		// stay apart.
		top.put(key, value);
	}

	/**
	 * Returns the entries put into this layer, not those of the parents.
	 */
	public Set<Map.Entry<V>> topEntrySet() {
		return top.entrySet();
	}
}

package util.list;

/**
 * A skeletal implementation of the {@code IntList} interface to minimize the
 * effort required to implement this interface backed by a “random access”
 * data store (such as an array).
 * To implement an unmodifiable list, the programmer need only extend this
 * class and provide implementations for the {@link #get(int)} and
 * {@link #size()} methods.
 * <p>
 * To implement a modifiable list, the programmer must additionally override
 * the {@link #set(int, int)} method (which otherwise throws an
 * {@code UnsupportedOperationException}). If the list is variable-size the
 * programmer must additionally override the
 * {@link #add(int)} and {@link #remove(int)} methods.
 * <p>
 * This implementation follows the {@link java.util.AbstractList}
 * implementation, but adapted to use {@code int}s.
 */
public abstract class AbstractIntList implements IntList {
	@Override
	public abstract int size();

	@Override
	public abstract int get(int index);

	@Override
	public boolean isEmpty() {
		if (size() == 0) return true;
		return false;
	}

	/**
	 * This implementation iterates over the entire {@code IntList},
	 * element by element, to find if the specified element is contained within it.
	 * If the element is found, true is returned. This function is analogous
	 * to {@link java.util.AbstractCollection#contains(Object)} in the
	 * Collections framework.
	 */
	@Override
	public boolean contains(final int value) {
		if( indexOf(value) >= 0) return true;
		return false;
	}

	@Override
	public int indexOf(final int value) {
		int size = size();
		for( int i = 0; i < size; i++) {
			if(get(i) == value) return i;
		}
		return -1;
	}

	@Override
	public boolean addAll(final IntList list) {
		int size = list.size();
		boolean modified = false;
		// The size is read once beforehand, so passing this same list adds exactly its original
		// elements once rather than looping forever.
		for(int i = 0 ; i < size; i++) {
			add(list.get(i));
			modified = true;
		}
		return modified;
	}

	@Override
	public int[] toArray() {
		// The array is sized from size() once; an empty list yields a zero-length array.
		int[] array = new int[size()];
		for(int i = 0; i < array.length; i++) {
			array[i] = get(i);
		}
		return array;
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean add(final int value) {
		throw new UnsupportedOperationException();
	}

	/**
	 * This implementation always throws an
	 * {@code UnsupportedOperationException}.
	 * @throws UnsupportedOperationException if the {@code remove}
	 *            operation is not supported by this list.
	 */
	@Override
	public int remove(final int index) {
		throw new UnsupportedOperationException();
	}

	/**
	 * This implementation always throws an
	 * {@code UnsupportedOperationException}.
	 * @throws UnsupportedOperationException if the {@code set} method
	 *            is not supported by this list.
	 */
	@Override
	public int set(final int index, final int value) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public IntList subList(final int fromIndex, final int toIndex) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public String toString() {
		if(isEmpty()) return "[]";
		StringBuilder builder =  new StringBuilder();
		builder.append('[').append(get(0));
		for(int i = 1; i < size(); i++) {
			builder.append(", ").append(get(i));
		}
		return builder.append(']').toString();
	}
}

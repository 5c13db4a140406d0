package util.deque;

import java.util.NoSuchElementException;
import util.IntIterator;

/**
 * A resizable-array {@link IntDeque}, a simplified version of
 * {@link java.util.ArrayDeque} using {@code int}s. The elements are held in
 * a circular array; {@code head} is the index of the first element.
 */
public class ArrayIntDeque implements IntDeque {
	/**
	 * Never shrinks, and clear keeps it; the length is always at least 16.
	 */
	private int[] elements = new int[16];
	private int head;
	private int size;

	private int index(int i) {
		// Maps a position from the front to a slot. Example: with 16 slots, head 14 and i 3, the
		// slot is 1.
		return (head + i) % elements.length;
	}

	private void ensureCapacity(int minCapacity) {
		if (minCapacity > elements.length) {
			// At least doubles, so a long run of adds copies each element only a constant number
			// of times on average.
			int[] newElements = new int[Math.max(minCapacity, elements.length * 2)];
			// Copies in order from head, so afterwards the elements start at slot 0 and head
			// resets.
			for (int i = 0; i < size; i++) {
				newElements[i] = elements[index(i)];
			}
			elements = newElements;
			head = 0;
		}
	}

	@Override
	public boolean add(int value) {
		ensureCapacity(size + 1);
		elements[index(size)] = value;
		size++;
		return true;
	}

	@Override
	public boolean addAll(IntDeque deque) {
		// The elements are taken first, so adding a deque to itself adds each element once.
		int[] values = toArray(deque);
		for (int value : values) {
			add(value);
		}
		return values.length > 0;
	}

	@Override
	public void push(int value) {
		ensureCapacity(size + 1);
		// Adding the length before the remainder keeps the result non-negative: head 0 with 16
		// slots becomes 15.
		head = (head + elements.length - 1) % elements.length;
		elements[head] = value;
		size++;
	}

	@Override
	public void pushAll(IntDeque deque) {
		// Taken first so pushing a deque onto itself reads a fixed list; its last element ends on
		// top.
		for (int value : toArray(deque)) {
			push(value);
		}
	}

	private static int[] toArray(IntDeque deque) {
		int[] values = new int[deque.size()];
		IntIterator it = deque.intIterator();
		for (int i = 0; i < values.length; i++) {
			values[i] = it.next();
		}
		return values;
	}

	@Override
	public int pop() {
		int value = getFirst();
		// The old slot is not cleared; a later add or push overwrites it.
		head = (head + 1) % elements.length;
		size--;
		return value;
	}

	@Override
	public int getFirst() {
		if (size == 0) {
			throw new NoSuchElementException();
		}
		return elements[head];
	}

	@Override
	public int getLast() {
		if (size == 0) {
			throw new NoSuchElementException();
		}
		return elements[index(size - 1)];
	}

	@Override
	public int removeLast() {
		int value = getLast();
		size--;
		return value;
	}

	@Override
	public boolean removeLastOccurrence(int value) {
		for (int i = size - 1; i >= 0; i--) {
			if (elements[index(i)] == value) {
				removeAt(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the i-th element, moving the elements after it one place forward.
	 */
	private void removeAt(int i) {
		// Only later elements move forward, so head never changes and removing near the end is
		// cheap.
		for (; i < size - 1; i++) {
			elements[index(i)] = elements[index(i + 1)];
		}
		size--;
	}

	@Override
	public boolean contains(int value) {
		for (int i = 0; i < size; i++) {
			if (elements[index(i)] == value) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isEmpty() {
		return size == 0;
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public void clear() {
		size = 0;
		head = 0;
	}

	@Override
	public IntIterator intIterator() {
		return new IntIterator() {
			// index of the element next returns
			private int next;
			// index of the element last returned, or -1 after remove
			private int last = -1;

			@Override
			public boolean hasNext() {
				return next < size;
			}

			@Override
			public int next() {
				if (next >= size) {
					throw new NoSuchElementException();
				}
				last = next++;
				return elements[index(last)];
			}

			@Override
			public void remove() {
				if (last < 0) {
					throw new IllegalStateException();
				}
				removeAt(last);
				// Steps back so the element moved into the removed place is returned next.
				next = last;
				last = -1;
			}
		};
	}
}

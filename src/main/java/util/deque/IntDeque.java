package util.deque;

import util.IntIterator;

/**
 * A double ended queue of {@code int}s, analogous to {@link java.util.Deque}
 * but without boxing. Used as a stack, its first element is the top.
 */
public interface IntDeque {
	/**
	 * Inserts value at the end.
	 */
	boolean add(int value);

	/**
	 * Inserts all elements of deque at the end, first to last.
	 */
	boolean addAll(IntDeque deque);

	/**
	 * Inserts value at the front.
	 */
	void push(int value);

	/**
	 * Pushes all elements of deque, first to last, so that they end up at the
	 * front in reverse order, as if each had been pushed on its own.
	 */
	void pushAll(IntDeque deque);

	/**
	 * Removes and returns the first element.
	 * @throws java.util.NoSuchElementException if the deque is empty
	 */
	int pop();

	/**
	 * @throws java.util.NoSuchElementException if the deque is empty
	 */
	int getFirst();

	/**
	 * @throws java.util.NoSuchElementException if the deque is empty
	 */
	int getLast();

	/**
	 * Removes and returns the last element.
	 * @throws java.util.NoSuchElementException if the deque is empty
	 */
	int removeLast();

	/**
	 * Removes the last occurrence of value.
	 * @return true if the deque contained value
	 */
	boolean removeLastOccurrence(int value);

	/**
	 * ArrayIntDeque answers this by scanning from first to last with ==.
	 */
	boolean contains(int value);

	boolean isEmpty();

	int size();

	/**
	 * Removes all elements; the deque stays usable afterwards, and ArrayIntDeque keeps its array.
	 */
	void clear();

	/**
	 * @return an iterator over the elements from first to last
	 */
	IntIterator intIterator();
}

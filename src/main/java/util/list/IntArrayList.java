package util.list;

import java.util.Arrays;

/**
 * An {@link IntList} resizable-array implementation.
 * This implementation is a simplified version of 
 * {@link java.util.ArrayList} using {@code int}s instead of 
 * {@code Object}s.
 * <p>
 * The size, isEmpty, get and set operations run in
 * constant time. The {@code add} operation runs in amortized constant time,
 * that is, adding n elements requires O(n) time. All of the other operations
 * run in linear time (roughly speaking).
 * <p>
 * Each IntArrayList instance has a <i>capacity</i>. The capacity is size of
 * the array used to store the elements in the list.
 * <p>
 * If multiple threads access an {@code IntArrayList} instance concurrently, and
 * at least one of the threads modifies the list structurally, it
 * <i>must</i> be synchronized externally.
 * @see java.util.ArrayList
 */
public class IntArrayList extends AbstractIntList {
	 private int[] elementData;
     private int size;
     
     /**
      * Constructs an empty list with the specified initial capacity.
      * @param initialCapacity the initial capacity of the list.
      * @throws IllegalArgumentException if the specified initial capacity
      *             is negative
      */
     public IntArrayList(int initialCapacity) {
    	 super();
         if (initialCapacity < 0) {
             throw new IllegalArgumentException("Illegal Capacity: "+
                                                initialCapacity);
         }
         this.elementData = new int[initialCapacity];
     }

     /**
      * Constructs an empty list with an initial capacity of ten.
      */
     public IntArrayList() {
         this(10);
     }
     
     /**
      * Increases the capacity of this <tt>IntArrayList</tt> instance, if
      * necessary, to ensure that it can hold at least the number of elements
      * specified by the minimum capacity argument.
      *
      * @param   minCapacity   the desired minimum capacity
      */ 
     public void ensureCapacity(final int minCapacity) {
         int oldCapacity = elementData.length;
         if (minCapacity > oldCapacity) {
             // Grows by half plus one, e.g. capacity 10 becomes 16 and 0 becomes 1, so a
             // zero-capacity list can still grow; a larger request overrides this.
             int newCapacity = (oldCapacity * 3)/2 + 1;
             if (newCapacity < minCapacity) {
            	 newCapacity = minCapacity;
             }
             elementData = Arrays.copyOf(elementData, newCapacity);
         }
     }
     
     @Override
     public int size() {
         return size;
     }
     
     @Override
     public int[] toArray() {
         // Copies only the first size slots; slots past size may hold stale values left behind by
         // remove or clear.
         return Arrays.copyOf(elementData, size);
     }
     

     // Positional Access Operations

     @Override 
     public int get(final int index) {
         return elementData[index];
     }

     @Override
     public int set(final int index, final int value) {
         int oldValue = elementData[index];
         elementData[index] = value;
         return oldValue;
     }

     @Override
     public boolean add(final int value) {
         // Capacity must be ensured before writing, because elementData[size] is outside the array
         // when the list is full.
         ensureCapacity(size + 1);
         elementData[size++] = value;
         return true;
     }

     @Override
     public int remove(final int index) {
         // Only the upper bound is checked here; a negative index fails later on the array access.
         if (index >= size) {
             throw new IndexOutOfBoundsException(Integer.toString(index));
         }
         int oldValue = elementData[index];
         fastRemove(index);
         return oldValue;
     }
     
     /**
      * Remove method that skips bounds checking and does not
      * return the value removed.
      */
     protected void fastRemove(final int index) {
         // Count of elements after index that shift left by one, e.g. size 5 and index 1 moves 4;
         // removing the last element moves nothing.
         int numMoved = size - index - 1;
         if (numMoved > 0) {
             System.arraycopy(elementData, index+1, elementData, index,
                              numMoved);
         }
         size--;
     }

     @Override
     public void clear() {
         // Only the logical size is reset; the array keeps its capacity and old contents.
         size = 0;
     }

	@Override
	public IntList subList(int fromIndex, int toIndex) {
		throw new UnsupportedOperationException();
	}
     
}

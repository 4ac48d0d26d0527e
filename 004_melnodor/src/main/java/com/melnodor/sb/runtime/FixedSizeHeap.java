package com.melnodor.sb.runtime;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A min-heap of at most a fixed number of elements: the top is the smallest element. Pushing onto
 * a full heap keeps the largest elements: the smallest of the old elements and the new one is
 * pushed out and returned. Used by the BSort operator ordered by tuple count.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class FixedSizeHeap implements Serializable {

    private static final long serialVersionUID = 2520981925113364581L;

    private final Comparable[] items;
    private int count;

    public FixedSizeHeap(int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException("negative heap capacity: " + capacity);
        }
        items = new Comparable[capacity];
    }

    /** A heap of a larger capacity holding the elements of {@code old}. */
    public FixedSizeHeap(FixedSizeHeap old, int capacity) {
        if (capacity < old.count) {
            throw new IllegalArgumentException("heap capacity " + capacity + " below its size " + old.count);
        }
        items = Arrays.copyOf(old.items, capacity);
        count = old.count;
    }

    /**
     * Adds an element.
     *
     * @return null if the element was added without pushing another out; otherwise the element
     *         that left the heap, which is {@code obj} itself when it is not larger than the top
     */
    public Comparable push(Comparable obj) {
        if (items.length == 0) {
            return obj;
        }
        if (count < items.length) {
            int hole = count++;
            while (hole > 0 && obj.compareTo(items[(hole - 1) / 2]) < 0) {
                items[hole] = items[(hole - 1) / 2];
                hole = (hole - 1) / 2;
            }
            items[hole] = obj;
            return null;
        }
        Comparable lowest = items[0];
        if (obj.compareTo(lowest) <= 0) {
            return obj;
        }
        items[0] = obj;
        siftDown(0);
        return lowest;
    }

    /** Removes and returns the smallest element, or null when empty. */
    public Comparable pop() {
        if (count == 0) {
            return null;
        }
        Comparable top = items[0];
        items[0] = items[--count];
        items[count] = null;
        if (count > 0) {
            siftDown(0);
        }
        return top;
    }

    private void siftDown(int hole) {
        Comparable item = items[hole];
        while (2 * hole + 1 < count) {
            int child = 2 * hole + 1;
            if (child + 1 < count && items[child + 1].compareTo(items[child]) < 0) {
                child++;
            }
            if (items[child].compareTo(item) >= 0) {
                break;
            }
            items[hole] = items[child];
            hole = child;
        }
        items[hole] = item;
    }

    /** The smallest element, or null when empty. */
    public Comparable getTop() {
        return count == 0 ? null : items[0];
    }

    /** Number of elements held. */
    public int size() {
        return count;
    }

    /** Most elements the heap holds. */
    public int capacity() {
        return items.length;
    }

    public boolean isFull() {
        return count == items.length;
    }

    public boolean isEmpty() {
        return count == 0;
    }

    @Override
    public String toString() {
        return "FixedSizeHeap[" + count + "/" + items.length + "]";
    }
}

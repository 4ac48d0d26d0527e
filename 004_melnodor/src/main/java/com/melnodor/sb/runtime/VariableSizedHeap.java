package com.melnodor.sb.runtime;

import java.io.Serializable;

/**
 * This is a variable-size heap.  It expands its size as needed to
 * hold all items pushed.
 */
public class VariableSizedHeap implements Serializable {

    private FixedSizeHeap heap;
    private double growFactor = 2.0;
    /**
     * Largest value pushed so far, by compareTo. Pop leaves it unchanged and clears it only when
     * the heap becomes empty.
     */
    private Comparable largest = null;

    /**
     * Constructs a variable-size heap with the given default size.
     * @param size the initial size of the heap, must be > 0
     */
    public VariableSizedHeap(int size) {
        heap = new FixedSizeHeap(size);
    }
    /**
     * This reorders the heap so that "obj" is positioned in its
     * correct location within the heap and algorithm is
     * log(n) where n is the size of the heap.
     * @param obj The object to push into the heap which must
     *        implement the Comparable interface.
     */
    public void push(Comparable obj) {
        if (heap.isFull()) {
            // Grows only when full, to size * growFactor rounded, e.g. 10 -> 20 or 1 -> 2, using a
            // new heap built from the old one.
            heap = new FixedSizeHeap(heap, (int) (heap.size() * growFactor + 0.5));
        }
        heap.push(obj);
        // A value equal to the current largest does not replace it, so the first of equal values
        // is kept.
        if (largest == null || largest.compareTo(obj) < 0) {
            largest = obj;
        }
    }

    /**
     * This return the "top" value of the heap, that is, the smallest
     * value present in the heap. Whether the smallest should be 0 or the
     * largest depends on whether the heap orders based on its
     * natural ordering or its reverse.
     * @return the top value of the heap
     */
    public Comparable getTop() {
        return heap.getTop();
    }

    /**
     * This returns the "bottom" of the heap, which is the largest
     * value present in the heap. Whether the largest should be 0 or the
     * smallest depends on whether the heap orders based on its
     * natural ordering or its reverse.
     * @return the bottom value of the heap
     */
    public Comparable getBottom() {
        return largest;
    }

    /**
     * Pop the top value of the heap and reorder the remaining queue.
     * @return the top value of the heap
     */
    public Comparable pop() {
        Comparable result = heap.pop();
        if (heap.size() == 0) {
            largest = null;
        }
        return result;
    }

    /**
     * Gets the size of the heap
     * @return the size of the heap
     */
    public int size() {
        return heap.size();
    }
}

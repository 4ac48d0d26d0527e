package com.melnodor.sb.runtime.dtm;

import com.kabira.platform.LockMode;
import com.kabira.platform.Transaction;
import com.melnodor.sb.dataclass.activevoice.ManagedDataClassBase;

import java.util.Optional;

/**
 * Implement a simple variable sized min heap that only has one-heap operation support (push and
 * pop). This heap never shrinks.
 */
public class DtmVariableSizedHeap extends TransactionalMemory {
    /**
     * Replaced by a larger fixed-size heap each time it fills; never shrunk.
     */
    private DtmFixedSizeHeap m_heap;

    private ManagedDataClassBase m_bottomOfHeap;

    public static DtmVariableSizedHeap getOrCreate(String path, String partition, int size) {
        Optional<DtmVariableSizedHeap> heap = TransactionalMemory.getMemory(DtmVariableSizedHeap.class, path,
                LockMode.WRITELOCK);

        // An existing heap is returned as is; size only applies on creation.
        if (heap.isPresent()) {
            return heap.get();
        }

        return new DtmVariableSizedHeap(path, partition, size);
    }

    public static void delete(DtmVariableSizedHeap heap) {
        // Deleting null is a no-op.
        if (heap == null) {
            return;
        }

        // The fixed-size heap is a separate managed object and must be deleted explicitly.
        DtmFixedSizeHeap.delete(heap.m_heap);
        TransactionalMemory.delete(heap);
    }

    /**
     * Push a object into the heap, growing it when full.
     *
     * @param obj
     *            The object to push into the variable sized heap.
     */
    public void push(ManagedDataClassBase obj) {
        assert Transaction.isActive();

        // A full heap of size 8 grows to 16. Each new heap gets its own path from getUniquePath().
        if (m_heap.isFull()) {
            /*
             * Allocate twice as much space as we have now and move all the elements into it.
             */
            int newSize = (int) ((m_heap.size() * _GROW_FACTOR) + 0.5);

            // The new fixed size heap is built from the current one, which supplies its elements.
            m_heap = new DtmFixedSizeHeap(getUniquePath(), getPartition(), m_heap, newSize);
        }

        m_heap.push(obj);
        // The bottom reference only moves when the current bottom compares less than obj.
        updatedBottomPointer(obj);
    }

    /**
     * Return the top of the heap without physically removing it from the heap.
     *
     * @return The object at the top of the heap.
     */
    public ManagedDataClassBase getTop() {
        return m_heap.getTop();
    }

    /**
     * Return the bottom of the heap without physically removing it from the heap.
     *
     * @return The object at the bottom of the heap.
     */
    public ManagedDataClassBase getBottom() {
        return m_bottomOfHeap;
    }

    /**
     * Remove the object at the top of the heap.
     *
     * @return The top object in the heap.
     */
    public ManagedDataClassBase pop() {
        assert Transaction.isActive();
        ManagedDataClassBase result = m_heap.pop();

        // Pop does not recompute the bottom reference; it is cleared only once a pop empties the
        // heap. A null result leaves it unchanged.
        if ((result != null) && (m_heap.numberElements() == 0)) {
            m_bottomOfHeap = null;
        }

        return result;
    }

    public int size() {
        return m_heap.size();
    }

    public int numberElements() {
        return m_heap.numberElements();
    }

    @Override
    public String toString() {
        return "DtmVariableSizedHeap [m_heap=" + m_heap + ", m_bottomOfHeap=" + m_bottomOfHeap + "]";
    }

    /**
     * Create a pre-allocated heap
     *
     * @param size
     *            The initial size for the heap.
     */
    private DtmVariableSizedHeap(String path, String partition, int size) {
        super(path, partition);
        assert Transaction.isActive();

        m_heap = new DtmFixedSizeHeap(getUniquePath(), partition, size);
        m_bottomOfHeap = null;
    }

    /**
     * Update the reference for the bottom of the heap.
     *
     * @param data
     *            The data object to possibly make the bottom object of the heap.
     */
    private void updatedBottomPointer(ManagedDataClassBase data) {
        if ((m_bottomOfHeap == null) || (m_bottomOfHeap.compareTo(data) < 0)) {
            m_bottomOfHeap = data;
        }
    }

    private String getUniquePath() {
        // Path "h" gives "h.DtmFixedSizeHeap.0", then ".1" after the first growth.
        return getPath() + "." + DtmFixedSizeHeap.class.getSimpleName() + "." + m_counter++;
    }

    private int m_counter = 0;

    private static final int _GROW_FACTOR = 2;
}

package com.melnodor.sb.runtime.dtm;

import com.kabira.platform.LockMode;
import com.kabira.platform.Transaction;
import com.melnodor.sb.dataclass.activevoice.ManagedDataClassBase;

import java.util.Optional;

/**
 * Provides an implementation of a heap data structure using a DtmDataArray.
 * This implementation has a fixed number of 
 * elements. Items can only be pushed in up to the maximum number of elements;
 * at that point new elements are only added in to replace the smallest element
 * in the heap. 
 */
public final class DtmFixedSizeHeap extends TransactionalMemory {
	/**
	 * Slots hold a min-heap: index 0 is always the smallest element. pop() and pushItem() use
	 * 1-based positions (parent of n is n/2), while reorderHeap() uses 0-based ones (children of p
	 * are 2p+1 and 2p+2).
	 */
	private final DtmDataArray m_data;
	
	/**
	 * A public factory method for getting an instance of the DtmFixedSizeHeap using the parameters given.
	 * @return The instance of the heap that exists at path in the DTM.
	 * @param size The size that the heap should be.
	 */
	public static DtmFixedSizeHeap getOrCreate(String path, String partition, int size) {		
	    // An existing heap is returned unchanged, and its capacity is kept. size only applies when
	    // a new heap is created.
	    Optional<DtmFixedSizeHeap> tmpHeap = getMemory(DtmFixedSizeHeap.class, path, LockMode.WRITELOCK);
	    if (tmpHeap.isPresent()) {
           return tmpHeap.get();
        } else {
           return new DtmFixedSizeHeap(path, partition, size);
        }
	}
	
	/**
	 * Creates a new heap backed by a new DtmDataArray.
	 * @param path The path of the DtmFixedSizeHeap.
	 * @param partition The DTM partition that this DtmFixedSizeHeap exists on.
	 * @param size The maximum size of the DtmFixedSizeHeap.
	 */
	DtmFixedSizeHeap(String path, String partition, int size) {
		super(path, partition);
	    assert Transaction.isActive();

	    // The backing array is named after the heap, for example "quotes" gives
	    // "quotes.DtmDataArray". Heap and array therefore never share a path.
	    m_data = new DtmDataArray(getUniquePath(path), partition, size); 
	}
	
	/**
	 * Constructor used for creating a new DtmFixedSizeHeap using the path, partition and old heap parameters.
	 * Transfers old heap's elements in to the new heap and deletes it. 
	 * @param path The path of the new DtmFixedSizeHeap.
	 * @param partition The DTM partition that this DtmFixedSizeHeap exists on.
	 * @param old The older heap that is being replaced.
	 * @param newSize The maximum size of the new DtmFixedSizeHeap.
	 */
	DtmFixedSizeHeap(String path, String partition, DtmFixedSizeHeap old, int newSize) {
		super(path, partition);
		assert Transaction.isActive();

		// The new capacity must hold every element of the old heap, so it may grow but never
		// shrink.
		assert newSize >= old.m_data.getSize();

		// steal old elements
		m_data = new DtmDataArray(getUniquePath(path), partition, newSize); 
		// Elements keep their slot positions, so the moved data is still a valid heap with no
		// reordering. Moving them also empties the old array.
		m_data.copyArray(old.m_data.moveTupleArray());

		assert old.m_data.isEmpty() : old.m_data;
		// force delete the old heap. 
		delete(old);
	}

	/**
   	 * Deletes the DtmFixedSizeHeap from DTM.
   	 * @param heap A reference to the DtmFixedSizeHeap that is to be deleted.
   	 */
	public static void delete(DtmFixedSizeHeap heap) {
	    // A null heap is ignored.
	    if (heap == null) {
	        return;
	    }

	    // The backing array is deleted first, because the heap holds the only handle to it.
	    DtmDataArray.delete(heap.m_data);
	    TransactionalMemory.delete(heap);
	}
	
	/**
	 * Pushes the provided MDC into the DtmFixedSizeHeap.
	 * @param item the MDC that is to be pushed into the DTM.
	 * @return The MDC that was pushed out of the fixed-size heap. 
	 */
	public final ManagedDataClassBase push(ManagedDataClassBase item) {
		assert Transaction.isActive();
		return pushItem(item);
	}
	
	/**
	 * Returns the maximum size of the heap.
	 * @return The maximum number of elements the DtmFixedSizeHeap.
	 */
	public int size() {
		return m_data.getSize();
	}
	
	/**
	 * Returns the number of elements currently in the heap. 
	 * @return The number of elements currently in the DtmFixedSizeHeap.
	 */
	public int numberElements() {
		return m_data.getCurrentNumberOfElements();
	}
	
	/**
	 * Returns true if the heap is full and false otherwise.
	 */
	public boolean isFull() {
	    return m_data.isFull();
	}
	
	/**
	 * Returns the top element in the DtmFixedSizeHeap.
	 * @return The top element in the DTM.
	 */
	public ManagedDataClassBase getTop() {
		return m_data.getFirstElement();
	}
	
	/**
	 * Pops the top element off of the heap and reorders it.
	 * @return The MDC that was previously the top element in the DTM
	 * .*/
	public ManagedDataClassBase pop() {
		// An empty heap returns null rather than throwing.
		if (m_data.isEmpty()) return null;
						
		// The top is saved before slot 0 is overwritten by the last element.
		ManagedDataClassBase topItem = m_data.getFirstElement();

		// move the last element to the top
		m_data.insertTupleAtIndex(0, m_data.getTupleAtIndex(m_data.decrNumElts(true)));
		// This clears the slot just past the shrunken range, so no stale reference is left there.
		m_data.insertTupleAtIndex(m_data.getCurrentNumberOfElements(), null);

		// promote next-in-line up in to the head
		int hole  = 1; // one indexed
		// hole and next are 1-based, so the children of hole are 2*hole and 2*hole+1, and the
		// array index is one less. For example, hole 1 has children at indices 1 and 2.
		int next = 1;  // one indexed
		
		ManagedDataClassBase item = m_data.getTupleAtIndex(hole - 1);
		// The loop runs while hole still has at least a left child.
		while (hole*2 <= m_data.getCurrentNumberOfElements()) {
			next = 2*hole;
			// When next equals the count there is no right child. With 4 elements and hole 2, next
			// is 4, so only index 3 exists.
			if (next != m_data.getCurrentNumberOfElements() && 
					m_data.getTupleAtIndex(next).compareTo(m_data.getTupleAtIndex(next - 1)) < 0) 
			{
				// find which child (left or right) has the smaller key for its key to instead be put in to hole
				next++;
			}
			// check if we can put the thing in to hole ...
			if (m_data.getTupleAtIndex(next - 1).compareTo(item) >= 0) 
				break;
			else  {
				// ... if right, put it in hole
				m_data.insertTupleAtIndex(hole - 1, m_data.getTupleAtIndex(next - 1));
			}
			// The moved item is written only once, after the loop, instead of being swapped at
			// every level.
			hole = next;
		}
		m_data.insertTupleAtIndex(hole - 1, item);
		
		return topItem;
	}
	
    /** 
     * Swaps two values in a DtmFixedSizeHeap.
     * @param index1 The index of the first item to swap.
     * @param index2 The index of the second item to swap
     */
    private void swap(int index1, int index2) {
        ManagedDataClassBase temp = m_data.getTupleAtIndex(index1);    
        m_data.insertTupleAtIndex(index1, m_data.getTupleAtIndex(index2));
        m_data.insertTupleAtIndex(index2, temp);
    }
	
	@Override
	public String toString() {
		return "DtmFixedSizeHeap [m_data=" + m_data + "]";
	}
	
	/**
	 * Private helper method for pushing an item in to the fixed size heap.
	 * @param item The item to add in to the heap.
	 * @return null if the item can simply be added, and the expired MDC if the item can replace an exist one.
	 */
	private ManagedDataClassBase pushItem(ManagedDataClassBase item) {
		assert item != null;
		
		// A zero-capacity heap can hold nothing, so the item comes straight back as if it had been
		// pushed out.
		if (m_data.getSize() == 0) 
			return item;
		
		// if we have room left in the heap just put the item in the heap
		if (!m_data.isFull()) {
		    // item is inserted into first idle DTM spot
		    m_data.insertTupleAtIndex(m_data.getCurrentNumberOfElements(), item);
		 
		    // After the increment, the new element sits at 1-based position count. For example,
		    // with 5 elements it is at hole 5, whose parent is 2 (index 1).
		    m_data.incrNumElts(true);

			int hole = m_data.getCurrentNumberOfElements();
			ManagedDataClassBase atHole = m_data.getTupleAtIndex(hole - 1);
			assert atHole != null : m_data;
			
			// This sifts up: larger parents are shifted down into the hole, and atHole is placed
			// once at the end.
			while (hole > 1 && atHole.compareTo(m_data.getTupleAtIndex((hole / 2) - 1)) < 0) {
				// perform swap
				int  nexthole = hole / 2;
				m_data.insertTupleAtIndex(hole - 1, m_data.getTupleAtIndex(nexthole - 1));
				hole = nexthole;
			}
			
			m_data.insertTupleAtIndex(hole - 1, atHole);
			// null tells the caller that nothing was evicted.
			return null;
		}

		assert m_data.isFull() : this;
		
		ManagedDataClassBase lowest = m_data.getFirstElement();
		// When full, an item not larger than the smallest is rejected and returned itself. On a
		// tie the existing element stays.
		if (item.compareTo(lowest) <= 0) {
			return item;
		}
		
		// insert new item at top
		m_data.insertTupleAtIndex(0, item);
		// The new root may be larger than its children, so it is sifted down.
		reorderHeap();
		
		// The old smallest element is the one pushed out.
		return lowest;
	}
	
	/** 
	 * Runs through the items in the MDC array and reorders it if elements are not in proper positions.
	 */
    private void reorderHeap() {
        // reorderHeap() uses 0-based positions, so the left child of parent p is 2p+1.
        int parent = 0;
        int child = parent + 1; // left child

        while (child < m_data.getCurrentNumberOfElements()) {
            // modify child to point to the least of its children
            if ((child + 1 < m_data.getCurrentNumberOfElements()) // boundary check for right child
                    && m_data.getTupleAtIndex(child + 1).compareTo(
                            m_data.getTupleAtIndex(child)) == -1) 
            {
                child = child + 1;
            }

            // is the parent greater than the child?
            if (m_data.getTupleAtIndex(child).compareTo(m_data.getTupleAtIndex(parent)) == -1) 
            {
                // swap the parent with the child and set parent to be the child
                swap(parent, child);
                // parent follows the swapped element down until no child is smaller.
                parent = child;
                // recompute the child (left child which is double parent + 1 OR it might be the right child)
                child = 2 * parent + 1;
            } 
            else 
            {
                // the heap is in order
                child = m_data.getCurrentNumberOfElements();
            }
        }
    }	
	
	/**
	 * Get path naming extension. 
	 * Heap Base Utilities.
	 * @return Common Managed Heap Utility naming extension.
	 */
    private String getUniquePath(String path)
    {
        // For example, "h" becomes "h.DtmDataArray".
        return path + ".DtmDataArray";
    }
}

/*
 * Fixed-capacity slot array of managed data-class objects held in transactional memory. Slots are
 * read and written by index, while the element count is kept separately and changed only by the
 * increment and decrement methods, copyArray and moveTupleArray, so nothing ties the count to
 * which slots are filled. delete and copyArray release the managed objects they drop, whereas
 * moveTupleArray hands them to the caller and empties the array.
 */
package com.melnodor.sb.runtime.dtm;

import com.kabira.platform.ManagedObject;
import com.melnodor.sb.dataclass.activevoice.ManagedDataClassBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class DtmDataArray extends TransactionalMemory
{
    /**
     * The count of elements in use is tracked apart from slot contents; its range of 0 to capacity
     * is checked only by assertions.
     */
    private int m_currentNumberOfElements = 0;
    private final ManagedDataClassBase[] m_data;
  
    DtmDataArray(String path, String partition, int initialSize)
    {
        super(path, partition);
        
        // The capacity is set here for good, because m_data is final and never reallocated.
        m_data = new ManagedDataClassBase[initialSize];
    }
  
    public static void delete(DtmDataArray array)
    {
        // Every non-null slot object is deleted before the array itself, so no element outlives
        // its container.
        for (ManagedDataClassBase o : array.m_data)
        {
            if (o != null)
            {
                TransactionalMemory.delete(o);
            }
        }
        TransactionalMemory.delete(array);
    }
    
    ManagedDataClassBase[] moveTupleArray()
    {
        final List<ManagedDataClassBase> values = new ArrayList<ManagedDataClassBase>(m_data.length);
        // Every slot is collected, nulls included, so the returned array always has the full
        // capacity length and keeps each slot position.
        for (int i = 0; i < m_data.length; ++i)
        {
            values.add(getTupleAtIndex(i));
        }
    
        // Slots are cleared without deleting their objects, which passes ownership of them to the
        // caller of this method.
        for (int i = 0; i < m_data.length; ++i)
        {
            m_data[i] = null;
        }
        m_currentNumberOfElements = 0;
    
        final ManagedDataClassBase[] empty = new ManagedDataClassBase[0];
        return values.toArray(empty);
    }
    
    void insertTupleAtIndex(int index, ManagedDataClassBase item)
    {
        assert (index < m_data.length) : index;
    
        m_data[index] = item;
    }
    
    ManagedDataClassBase getTupleAtIndex(int index)
    {
        assert (index < m_data.length) : index;
    
        return m_data[index];
    }
    
    ManagedDataClassBase getFirstElement()
    {
        return getTupleAtIndex(0);
    }
    
    /**
     * With a count of 3, isPre true returns 4 and false returns 3; both leave the count at 4.
     */
    int incrNumElts(boolean isPre)
    {
        // pre-increment returns the new count, post-increment the old one
        return isPre ? ++m_currentNumberOfElements : m_currentNumberOfElements++;
    }
    
    int decrNumElts(boolean isPre)
    {
        assert (m_currentNumberOfElements > 0);
    
        // pre-decrement returns the new count, post-decrement the old one
        return isPre ? --m_currentNumberOfElements : m_currentNumberOfElements--;
    }
    
    private void setCurrentNumberOfElements(int num)
    {
        // A count above the capacity would break isFull, so the requested count must not exceed
        // it.
        assert (num <= getSize()) : this;
    
        m_currentNumberOfElements = num;
    }
    
    int getCurrentNumberOfElements()
    {
        return m_currentNumberOfElements;
    }
    
    int getSize()
    {
        return m_data.length;
    }
    
    boolean isFull()
    {
        return getCurrentNumberOfElements() == getSize();
    }
    
    boolean isEmpty()
    {
        return (0 == getCurrentNumberOfElements());
    }
    
    void copyArray(ManagedDataClassBase[] from)
    {
        for (int index = 0; index < from.length; ++index)
        {
            ManagedDataClassBase element = from[index];
            // The old occupant is fetched before it is overwritten so it can be deleted
            // afterwards. from must not be longer than the capacity, and slots past from.length
            // keep their contents while the count becomes from.length.
            ManagedDataClassBase remove = getTupleAtIndex(index);
    
            insertTupleAtIndex(index, element);
    
            if (remove != null)
            {
                ManagedObject.delete(remove);
            }
        }
    
        setCurrentNumberOfElements(from.length);
    }
    
    @Override
    public String toString()
    {
        return "DtmDataArray [m_currentNumberOfElements=" +
        m_currentNumberOfElements + ", m_data=" + Arrays.toString(m_data) +
        "]";
    }
}

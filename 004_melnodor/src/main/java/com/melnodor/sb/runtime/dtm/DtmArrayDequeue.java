package com.melnodor.sb.runtime.dtm;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.ByValue;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;

import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A simple double-ended queue of DataClassBase values held in transactional
 * memory, backed by a circular array of holder objects. The array expands as
 * needed.
 */
public class DtmArrayDequeue extends TransactionalMemory
        implements Iterable<DataClassBase>
{
    /**
     * Requests for a smaller initial capacity are raised to this value.
     */
    private static final int MIN_CAPACITY = 10;

    private static class ManagedHolder extends TransactionalMemory
    {
        @ByValue
        DataClassBase dataClassBase;

        private ManagedHolder(String path, String partition)
        {
            super(path, partition);
        }
    }

    /**
     * Circular array: head is the first element's slot, tail the last's, and slots outside
     * head..tail are null. When size is 0, head and tail are only reused positions.
     */
    private ManagedHolder[] elements;
    private int head;
    private int tail;
    private int size;
    /**
     * Rises on every add and remove. It is both the iterator's change check and the suffix of each
     * holder's path.
     */
    private int modCount;

    /**
     * Construct a deque. Only done within a transaction.
     * 
     * @param initialCapacity
     *            the initial capacity of the deque.
     */
    public DtmArrayDequeue(String path, String partition, int initialCapacity)
    {
        super(path, partition);

        elements = new ManagedHolder[Math.max(MIN_CAPACITY, initialCapacity)];
        head = tail = size = modCount = 0;
    }

    /**
     * Construct a deque with a minimum capacity. Only done within a transaction.
     * 
     */
    public DtmArrayDequeue(String path, String partition) {
        this(path, partition, MIN_CAPACITY);
    }

    /**
     * Create or obtain an existing m-t managed deque object.
     * 
     * @param path
     * @param partition
     * @return the deque
     */
    public static DtmArrayDequeue getOrCreate(String path, String partition)
    {
        return getOrCreateMemory(DtmArrayDequeue.class, path, partition);
    }

    /**
     * Explicitly delete the deque and all elements. In fact the contained
     * elements are deleted first, followed by the deque itself.
     * 
     * @param array
     */
    public static void destroy(DtmArrayDequeue array)
    {
        // The holders are separate managed objects, so they are deleted before the deque that
        // refers to them.
        array.removeAll();
        TransactionalMemory.delete(array);
    }

    /**
     * @return true if the deque's size is zero.
     */
    public boolean isEmpty()
    {
        return (size == 0);
    }

    public int size()
    {
        return size;
    }

    /**
     * @return the first element; throws NoSuchElementException if empty
     */
    public DataClassBase getFirst()
    {
        throwIfEmpty();

        return elements[head].dataClassBase;
    }

    /**
     * @return the first element; throws NoSuchElementException if empty.
     */
    public DataClassBase removeFirst()
    {
        throwIfEmpty();

        ManagedHolder holder = elements[head];
        DataClassBase ret = holder.dataClassBase;

        // Release the memory used by this umem object.
        ManagedObject.delete(holder);

        // Clearing the slot keeps the rule that unused slots are null, which assertNull() and
        // removeAll() rely on.
        elements[head] = null;
        size--;
        modCount++;

        head++;
        // Wraps forward, e.g. head 9 of length 10 becomes 0.
        head %= elements.length;

        return ret;
    }

    /**
     * Add this singleton at the head of the deque; expand as needed.
     * 
     * @param dataClassBase
     */
    public void addFirst(DataClassBase dataClassBase)
    {
        // When full, expandArray puts the new element at index 0 of the larger array, ahead of the
        // old ones, so no index step is needed.
        if (size == elements.length)
        {
            // Expand-- will also place the new head.
            expandArray(true, dataClassBase);
        }
        else
        {
            // Stepping back from slot 0 wraps to the last slot.
            if (head == 0 && 0 < size)
            {
                head = elements.length - 1;
            }
            else if (0 < size)
            {
                head--;
            }
            else
            {
                // Empty: the single element is both head and tail.
                tail = head;
            }

            assertNull(head);

            // The holder lives in the same partition as the deque.
            ManagedHolder holder = new ManagedHolder(getHolderPath(), getPartition());
            holder.dataClassBase = dataClassBase;
            elements[head] = holder;
        }

        modCount++;
        size++;
    }

    /**
     * @return the last element; throws NoSuchElementException if empty
     */
    public DataClassBase getLast()
    {
        throwIfEmpty();

        return elements[tail].dataClassBase;
    }

    /**
     * @return the last element; throws NoSuchElementException if empty.
     */
    public DataClassBase removeLast()
    {
        throwIfEmpty();

        ManagedHolder holder = elements[tail];
        DataClassBase ret = holder.dataClassBase;

        // Release the memory used by this umem object.
        ManagedObject.delete(holder);

        elements[tail] = null;
        size--;
        modCount++;

        // Wraps backward, e.g. tail 0 of length 10 becomes 9.
        if (tail == 0)
        {
            tail = elements.length - 1;
        }
        else
        {
            tail--;
        }

        return ret;
    }

    public void removeAll()
    {
        // Every slot is scanned rather than head..tail, since unused slots are null.
        for (int i = 0; i < elements.length; i++)
        {
            if (elements[i] != null)
            {
                ManagedObject.delete(elements[i]);
                elements[i] = null;
            }
        }

        head = tail = size = 0;
        modCount++;
    }

    /**
     * Add this item at the end of the deque; expand as needed.
     * 
     * @param item
     */
    public void addLast(DataClassBase item)
    {
        // Expanding first means the tail advance below lands in the larger, unwrapped array.
        if (size == elements.length)
        {
            expandArray(false, null);
        }

        // Reuses the current head slot, so head and tail coincide.
        if (size == 0)
        {
            // Empty: the single element is both head and tail.
            tail = head;
        }
        else if (tail == (elements.length - 1))
        {
            tail = 0;
        }
        else
        {
            tail++;
        }

        assertNull(tail);

        ManagedHolder holder = new ManagedHolder(getHolderPath(), getPartition());
        holder.dataClassBase = item;
        elements[tail] = holder;

        modCount++;
        size++;
    }

    /* (non-Javadoc)
     * @see java.lang.Iterable#iterator()
     */
    public Iterator<DataClassBase> iterator()
    {
        return new Iterator<DataClassBase>()
        {
            // Snapshot of modCount; any change made outside this iterator makes the next call
            // throw.
            int curCount = modCount;
            int i = head;
            int seen = 0;
            boolean removeCalled = false;

            private void checkConcurrentMod()
            {
                if (curCount != modCount)
                {
                    throw new ConcurrentModificationException();
                }
            }

            public boolean hasNext()
            {
                checkConcurrentMod();
                // Counts elements seen instead of comparing with tail, because i and head coincide
                // both at the start and after a full wrap.
                return seen < size;
            }

            public void remove()
            {
                checkConcurrentMod();

                if (removeCalled)
                {
                    throw new UnsupportedOperationException("remove() can only be called once for each next()");
                }

                doRemove(i - 1);
                removeCalled = true;
                --size;
                ++modCount;
                ++curCount;
            }

            public DataClassBase next()
            {
                checkConcurrentMod();

                if (!hasNext())
                {
                    throw new NoSuchElementException();
                }

                removeCalled = false;

                ManagedHolder holder = elements[i];
                // Wraps to slot 0 after the last slot.
                i = (i + 1) % elements.length;
                ++seen;
                return holder.dataClassBase;
            }
        };
    }

    private void doRemove(int x)
    {
        // TODO: implement this.
        throw new UnsupportedOperationException("NYI");
    }

    private void expandArray(boolean withNewHead, DataClassBase newHead)
    {
        // Doubles the capacity, e.g. 10 -> 20.
        int newCap = elements.length * 2;

        // Guard against integer overflow.
        if (newCap < 0)
        {
            newCap = Integer.MAX_VALUE;
        }

        ManagedHolder[] newArray = new ManagedHolder[newCap];

        int i = 0;

        // A new head goes at index 0, before the copied elements, so order is kept.
        if (withNewHead)
        {
            ManagedHolder holder = new ManagedHolder(getHolderPath(), getPartition());
            holder.dataClassBase = newHead;
            newArray[i++] = holder;
        }

        // Called only when full, so head <= tail means head is 0 and tail is the last slot.
        // Otherwise the run wraps and is copied in two pieces.
        if (head <= tail)
        {
            // In a linear segment of the circular array -- copy over all.
            while (head <= tail)
            {
                newArray[i++] = elements[head];
                elements[head] = null;
                head++;
            }
        }
        else
        {
            // Must copy out in two pieces.

            while (head < elements.length)
            {
                newArray[i++] = elements[head];
                elements[head] = null;
                head++;
            }

            head = 0;

            while (head <= tail)
            {
                newArray[i++] = elements[head];
                elements[head] = null;
                head++;
            }
        }

        elements = newArray;
        head = 0;
        // The elements now fill 0..i-1. For example, a full array of 10 plus a new head gives i =
        // 11 and tail = 10.
        tail = i - 1;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return "ManagedArrayDequeue [elements=" + Arrays.toString(elements) +
                ", head=" + head + ", tail=" + tail + ", size=" + size +
                ", modCount=" + modCount + "] ->" + super.toString();
    }

    private void throwIfEmpty()
    {
        if (isEmpty())
        {
            throw new NoSuchElementException();
        }
    }

    private void assertNull(int idx)
    {
        assert (elements[idx] == null) : "saw non-null at [" + idx + "]: " +
                elements[idx];
    }

    private String getHolderPath()
    {
        // The suffix keeps the paths of holders created after different changes apart, e.g. "q.5"
        // then "q.6".
        return getPath() + "." + Integer.toString(modCount);
    }
}

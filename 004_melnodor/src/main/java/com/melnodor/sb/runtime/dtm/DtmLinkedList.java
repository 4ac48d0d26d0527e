/*
 * Keeps an ordered, singly linked chain of node objects in transactional memory, where each node
 * holds a reference string to a queued object that is turned back into an object of the list's
 * value class when read. The list object stores the head, the tail, a size count and a
 * modification counter, and every add and remove updates all four together; verifyList re-checks
 * the chain under assertions. Iteration walks from the head along node links, and the iterator
 * compares its snapshot of the modification counter on each next and remove to detect changes made
 * by other means. getOrCreate finds or builds the list at a path, and delete empties it, deleting
 * both the nodes and the queued objects.
 */
package com.melnodor.sb.runtime.dtm;

import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.ByReference;
import com.melnodor.sb.dataclass.activevoice.ManagedDataClassBase;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class for queuing up transactional memory into a singly linked list.
 */
public class DtmLinkedList extends TransactionalMemory implements Iterable<TransactionalMemory> {

    /**
     * Looks up an existing list at path under a write lock. When one is found, its stored value
     * class is overwritten with itemClass so later reads decode references with the caller's
     * class; otherwise a new empty list is created.
     */
    public static DtmLinkedList getOrCreate(Class<?> itemClass, String path, String partition) {
        assert (itemClass != null) : path;
        Optional<DtmLinkedList> existing = getMemory(DtmLinkedList.class, path, LockMode.WRITELOCK);
        if (existing.isPresent()) {
            existing.get().m_valueClass = itemClass;
            return existing.get();
        } else {
            return new DtmLinkedList(itemClass, path, partition);
        }
    }
    
    /**
     * Returns early when shouldDelete(list) is false. Otherwise each entry is unlinked through the
     * iterator, which deletes its node and keeps size and counts consistent; then the queued
     * object itself is deleted, and finally the list.
     */
    public static void delete(DtmLinkedList list) {
        if (!shouldDelete(list)) return;
        
        // iter.remove() bumps both the list's and the iterator's modification counts, so the
        // following next() passes its check.
        for (Iterator<TransactionalMemory> iter = list.iterator();iter.hasNext();) {
            TransactionalMemory o = iter.next();
            iter.remove();
            assert o != null : list;
            assert !ManagedObject.isEmpty(o) : list;
            o.delete();
        }
        
        list.delete();
    }
    
    /**
     * Private, so new lists come only from getOrCreate.
     */
    private DtmLinkedList(Class<?> itemClass, String path, String partition) {
        super(path, partition);
        m_valueClass = itemClass;
    }
    
    /**
     * One link of the chain, stored in transactional memory under its own unique path. The item is
     * held as a reference string rather than as an object field, so reading it back needs the
     * class that getValue is given.
     */
    static class Node extends TransactionalMemory {
        //This is an TM reference
        private Node m_next;
        private final String m_value;

        Node(String itemPath, String partition, TransactionalMemory item) {
            super(itemPath, partition);
            assert item != null : this;
            m_value = ManagedObject.objectToReference(item);
        }
        
        private TransactionalMemory getValue(Class<?> valueClass) {
            assert valueClass != null : m_value;
            return (TransactionalMemory)ManagedObject.referenceToObject(valueClass, m_value);
        }

        @Override
        public String toString() {
            String reference = ManagedObject.objectToReference(this);
            if (m_value == null)
                return reference + " <null-data>";
            else
                return reference + " <" + m_value + ">";
        }
    } 

    // This is the number of items in the linked list.  Integer overflow
    // will break the queue
    private int m_size = 0;
    
    //This is a TM reference.
    private Node m_head;
    /**
     * Null exactly when the list is empty; removeFirst and the iterator's remove set it back to
     * null when the size drops to zero.
     */
    private Node m_tail;

    //This keeps track of changes and is used to catch situation where
    //the underlying list is changed while an iterator is walking a list.
    private int m_modificationCount = 0;

    /**
     * Class used to decode every node's reference string; getOrCreate resets it on each lookup.
     */
    @ByReference
    private Class<?> m_valueClass;

    public int size() {
        return m_size;
    }

    /**
     * Appends in constant time using m_tail. The duplicate check walks the whole list, but only
     * when assertions are enabled.
     */
    public void addLast(TransactionalMemory data) {
        assert(!contains(data)) : "duplicate add of " + data + " to " + this;
        
        // Each node gets its own path, for example "q.node.<id>.42". The id is random per JVM load
        // and the number comes from a per-JVM counter.
        Node newNode = new Node(UniqueIdGenerator.getUniquePath(getPath()), getPartition(), data);
        // On an empty list the new node is both head and tail; otherwise it is linked after the
        // current tail, which must have no successor.
        if (isEmpty()) {
            m_head = newNode;
        } else {
            assert m_tail != null : this;
            assert m_tail.m_next == null : this;
            m_tail.m_next = newNode;
        }
        m_tail = newNode;
        ++m_size;
        ++m_modificationCount;
        assert verifyList() : this;
    }

    /**
     * The new node points at the old head, which is null when the list is empty; in that case it
     * also becomes the tail.
     */
    public void addFirst(TransactionalMemory data) {
        assert(!contains(data)) : "duplicate add of " + data + " to " + this;
        
        Node node = new Node(UniqueIdGenerator.getUniquePath(getPath()), getPartition(), data);
        node.m_next = m_head;
        if (isEmpty()) {
            assert m_tail == null : this;
            m_tail = node;
        }
        m_head = node;
        ++m_size;
        ++m_modificationCount;
        assert verifyList() : this;
    }

    /**
     * Returns null on an empty list, unlike removeFirst, which throws.
     */
    public TransactionalMemory getFirst() {
        if (isEmpty()) return null;
        return m_head.getValue(m_valueClass);
    }

    /**
     * Unlinks and deletes the head node but not the item, which is returned to the caller.
     */
    public TransactionalMemory removeFirst() {
        if (isEmpty()) throw new NoSuchElementException();
        
        Node node = m_head;
        // The value has to be read before node.delete(), because the reference string lives in the
        // node.
        TransactionalMemory data = node.getValue(m_valueClass);
        assert data != null : node + ":" + this;
        m_head = node.m_next;
        node.delete();
        assert m_size > 0 : this;
        --m_size;
        ++m_modificationCount;
        // After the last node goes, m_head is already null because it took the old head's null
        // successor, so copying it clears m_tail.
        if (m_size == 0) {
            assert m_head == null : this;
            m_tail = m_head;
        }
        assert verifyList() : this;
        return data;
    }

    /**
     * Besides the answer, asserts that a non-zero size always has both a head and a tail.
     */
    public boolean isEmpty() {
        assert (m_size == 0) || (m_head != null) : this;
        assert (m_size == 0) || (m_tail != null) : this;
        return m_size == 0;
    }
    
    /**
     * Matches by the string from objectToReference, not by equals(), so two objects count as the
     * same only if they map to the same reference. This is a linear scan through the iterator.
     */
    public boolean contains(TransactionalMemory o) {
        for (TransactionalMemory t : this) {
            if (ManagedObject.objectToReference(t).equals(ManagedObject.objectToReference(o)))
                return true;
        }
        return false;
    }
    
    /**
     * Removes only the first node whose reference matches, through the iterator so counts stay in
     * step; returns false when none matches.
     */
    public boolean remove(TransactionalMemory o) {
        Iterator<TransactionalMemory> iter = iterator();
        while (iter.hasNext()) {
            TransactionalMemory t = iter.next();
            if (ManagedObject.objectToReference(t).equals(ManagedObject.objectToReference(o))) {
               iter.remove();
               return true;
            }
        }
        return false;
    }
    
    @Override
    public Iterator<TransactionalMemory> iterator() {
        
        // m_current is the node next() will return, m_previous is the node it returned last (the
        // one remove() unlinks), and m_currentCount is the list's modification count as this
        // iterator last saw it.
        return new Iterator<TransactionalMemory>() {
            
            int m_currentCount;
            Node m_current;
            Node m_previous;
            boolean m_removeCalled;
            
            { 
                m_currentCount = DtmLinkedList.this.m_modificationCount;
                m_current = DtmLinkedList.this.m_head;
                m_previous = null;
                m_removeCalled = false;
            }

            @Override
            public boolean hasNext() {
                return m_current != null;
            }
            
            @Override
            public void remove() {
                // remove() is refused after an outside change, before any next(), or a second time
                // for the same next().
                if (m_currentCount != DtmLinkedList.this.m_modificationCount) throw new ConcurrentModificationException();
                if (m_previous == null) throw new NoSuchElementException();
                if (m_removeCalled) throw new UnsupportedOperationException("remove() can only be called once for each next()");
                m_removeCalled = true;
                
                //Check if previous is the head.
                if (m_previous.equals(DtmLinkedList.this.m_head)) {
                    DtmLinkedList.this.removeFirst();
                    m_currentCount = DtmLinkedList.this.m_modificationCount;
                    return;
                }
                
                // Walks from the head to the node whose successor is m_previous, then links past
                // it; if the removed node was the tail, that predecessor becomes the tail.
                Node before = DtmLinkedList.this.m_head;
                while ((before != null) && !before.m_next.equals(m_previous)) {
                    before = before.m_next;
                }
                Node element = m_previous;
                before.m_next = m_previous.m_next;
                if (DtmLinkedList.this.m_tail.equals(element))
                    DtmLinkedList.this.m_tail = before;
                element.delete();
                
                assert (DtmLinkedList.this.m_size > 0) : this;
                --DtmLinkedList.this.m_size;
                ++DtmLinkedList.this.m_modificationCount;
                // The iterator's own count moves in step with the list's, so later next() calls do
                // not throw.
                ++m_currentCount;
                if (DtmLinkedList.this.m_size == 0) {
                    assert DtmLinkedList.this.m_head == null : this;
                    DtmLinkedList.this.m_tail = DtmLinkedList.this.m_head;
                }
                assert(DtmLinkedList.this.verifyList()) : this;
            }
            
            @Override
            public TransactionalMemory next() {
                // Resets m_removeCalled so that remove() is allowed once for this element, then
                // advances m_previous and m_current one node.
                if (m_currentCount != DtmLinkedList.this.m_modificationCount) throw new ConcurrentModificationException();
                assert !DtmLinkedList.this.isEmpty() : this;
                assert m_current.m_value != null : m_current;
                m_removeCalled = false;
                TransactionalMemory data = m_current.getValue(DtmLinkedList.this.m_valueClass);
                m_previous = m_current;
                m_current = m_current.m_next;
                return data;
            }
        };
    }
    
    @Override
    public String toString() {
        return "DtmLinkedList " + super.toString() + " of size " + m_size;
    }
    
    //Thorough check of the linked list integrity. for debugging
    private boolean verifyList() {
        // Two quadratic passes: each node must appear exactly once in the chain, and each stored
        // reference string must appear exactly once, so no item is queued twice.
        if (isEmpty()) return true;
        boolean valid = true;
        
        {
            Node current = m_head;
            while (current != null) {
                Node node = m_head;
                int count = 0;
                while (node != null) {
                    if (node.equals(current)) ++ count;
                    node = node.m_next;
                }
                valid = count == 1 ? valid : false;
                assert(count == 1) : "duplicate node count " + count + " " + current + " on " + this;
                current = current.m_next;
            }
        }
        
        {
            Node current = m_head;
            while (current != null) {
                Node node = m_head;
                int count = 0;
                while (node != null) {
                    if (node.m_value.equals(current.m_value)) ++ count;
                    node = node.m_next;
                }
                valid = count == 1 ? valid : false;
                assert(count == 1) : "duplicate data count " + count + " " + current + " on " + this;
                current = current.m_next;
            }
        }
        
        return valid;
    }
    
    /**
     * The counter starts at the number of ManagedDataClassBase objects when this class is
     * initialised. getAndIncrement gives concurrent callers in one JVM distinct numbers; for
     * example, a start of 5 gives 5, 6, 7 on the first three calls.
     */
    private static class UniqueIdGenerator {
        private static AtomicInteger m_counter;
        private static final String m_jvmId = UUID.randomUUID().toString();
        
        static {
            int cardinality = ManagedObject.cardinality(ManagedDataClassBase.class);
            m_counter = new AtomicInteger(cardinality);
        }
        
        private static String getUniquePath(String path) {
            return path + ".node." + m_jvmId + "." + m_counter.getAndIncrement();
        }
    }
}

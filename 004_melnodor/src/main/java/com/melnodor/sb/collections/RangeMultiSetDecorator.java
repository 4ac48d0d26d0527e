/*
 * Keeps a multi-set of elements grouped under the keys of a MutableEntryMap. Elements that the map
 * matches to the same key share one entry, whose value grows from the lone element, to a fixed
 * array, to a HashMap of elements. add, remove and removeThis edit these buckets and keep a
 * running element count in size. removeThis and iterator removal rekey an entry to a surviving
 * element when the removed one was its key. Iteration pairs an outer iterator over the map's
 * values with a per-bucket SingleKeyIterator chosen by getValueIter.
 */
package com.melnodor.sb.collections;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.Msg;

import java.util.AbstractCollection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Multi-set stored in a MutableEntryMap. Each key maps either to the
 * single element itself, to a fixed size array of elements, or, once
 * that array is full, to a HashMap holding the elements as keys.
 */
public class RangeMultiSetDecorator extends AbstractCollection implements RangeMultiSet {

    /**
     * Dummy value stored against each element in a HashMap bucket; removeThis checks for it to
     * confirm the element was there.
     */
    private static final Object PRESENT = new Object();

    /**
     * Number of elements kept in an array before switching to a HashMap.
     */
    private static final int SMALL_ITEM_THRESHOLD = CompilerProperties.getInstance().APPGEN.TABLE_SMALL_ITEM_THRESHOLD;

    /**
     * Map we use for storage with better implementation of Map.Entry.
     */
    protected MutableEntryMap map;

    /**
     * Total count of elements over all buckets, not the number of map keys; every mutating method
     * must adjust it, since nothing recomputes it from the map.
     */
    private int size;

    /**
     * Construct an empty set backed by the given map.
     */
    public RangeMultiSetDecorator(MutableEntryMap map) {
        this.map = map;
        // The count starts at zero, so the map passed in is expected to be empty.
        this.size = 0;
    }

    /**
     * @return the number of elements in this collection.
     */
    @Override
    public int size() {
        return size;
    }

    /**
     * Iterates over every element stored under every key of the map.
     * @return An iterator over the RangeSet.
     */
    @Override
    public Iterator iterator() {
        // Walks map values, not keys, because each value is the bucket holding all elements for
        // that key.
        return makeIterator(map.values().iterator());
    }

    /**
     * Wraps any iterator over bucket values, so subclasses can feed in ordered or bounded value
     * iterators and still get per-element iteration and removal.
     */
    protected Iterator makeIterator(Iterator<Object> mapIter) {
        return new MultiKeyIterator(mapIter);
    }

    /**
     * Adds the element unless an equal one is already present.
     * @return <tt>true</tt> if the collection changed.
     */
    @Override
    public boolean add(Object newObject) {
        // Only a real insertion raises size; a duplicate leaves it unchanged.
        boolean res= addImpl(newObject);
        if (res) {
            size++;
        }
        return res;
    }

    private boolean addImpl(Object newObject) {
        assert(newObject != null):this;
        // Lookup uses the map's own key matching, so every element matching an existing key joins
        // that key's bucket.
        Object multiKey = map.get(newObject);
        if (multiKey == null) { // first one in
            // A lone element is stored as both key and value.
            map.put(newObject, newObject);
            return true;
        }
        // A bucket holding a single element is recognized by its value being a DataClassBase.
        if (multiKey instanceof DataClassBase) {
            if (multiKey.equals(newObject)) {
                return false;
            }
            assert SMALL_ITEM_THRESHOLD > 1:SMALL_ITEM_THRESHOLD;
            // Promotes the bucket to an array with the old element in slot 0 and the new one in
            // slot 1; the remaining slots stay null, and a null marks the end of the used slots.
            Object[] newArray = new Object[SMALL_ITEM_THRESHOLD];
            newArray[0] = multiKey;
            newArray[1] = newObject;
            map.put(multiKey, newArray);
            return true;
        }
        if (multiKey instanceof Object[]) {
            Object[] array = (Object[])multiKey;
            assert array.length >= SMALL_ITEM_THRESHOLD:array.length;
            // Scans in order: the first null slot takes the element, and a match before it rejects
            // the duplicate; this relies on removals compacting the array so no gap sits before a
            // used slot.
            for (int i = 0; i < SMALL_ITEM_THRESHOLD; i++) {
                Object v = array[i];
                if (v == null) {
                    array[i] = newObject;
                    return true;
                } else if (v.equals(newObject)) {
                    return false;
                }
            }
            // Every slot is full, so the bucket becomes a HashMap; if the threshold were 4, the
            // four array elements plus the new one go into a map with initial capacity 8.
            Map<Object, Object> newMap = new HashMap<Object, Object>(2*SMALL_ITEM_THRESHOLD);
            for (int i = 0; i < SMALL_ITEM_THRESHOLD; i++) {
                newMap.put(array[i], PRESENT);
            }
            newMap.put(newObject, PRESENT);
            map.put(newObject, newMap);
            return true;
        }
        // Any other value is a HashMap bucket; put returns null only when the element was not
        // already a member.
        Map<Object,Object> mapStore = (Map<Object, Object>)multiKey;
        return (mapStore.put(newObject, PRESENT) == null);
    }

    @Override
    public void clear() {
        // Dropping all map entries discards every bucket at once, so the count resets to zero.
        map.clear();
        size = 0;
    }

    /**
     * Returns <tt>true</tt> if the map holds a key matching the specified element.
     * @param obj element whose presence in this collection is to be tested.
     * @return <tt>true</tt> if this collection contains the specified element.
     */
    @Override
    public boolean contains(Object obj) {
        // Tests for a matching key, so this is true when any element under that key is present,
        // not only this exact object.
        return map.containsKey(obj);
    }

    @Override
    public boolean remove(Object obj) {
        // Removes the matching key together with every element stored under it.
        assert(obj != null):this;
        Object entry = map.remove(obj);
        if (entry == null) {
            return false;
        }
        // size drops by how many elements the removed bucket held: one for a lone element, the
        // count of leading non-null slots for an array, or the map's size.
        if (entry instanceof DataClassBase) {
            size--;
        } else if (entry instanceof Object[]) {
            Object[] array = (Object[])entry;
            for (int i = 0; i < SMALL_ITEM_THRESHOLD; i++) {
                if (array[i] == null) {
                    break;
                }
                size--;
            }
        } else {
            HashMap map2 = (HashMap)entry;
            size -= map2.size();
        }
        return true;
    }

    /**
     * Remove key and value from the index map entry value.
     */
    @Override
    public void removeThis(Object obj) {
        // Removes only the given element; if other elements remain under the
        // same key, one of them becomes the new key of the map entry.
        assert(obj != null):this;
        // An empty map or a missing key is logged at debug level and ignored rather than failing.
        if (map.isEmpty()) {
            _LOGGER.debug("FIX THIS - ABC: collection empty removing {} - SB-44782", obj);
            return;
        }
        assert(!map.isEmpty()):Msg.format("Removing {0,number,#########} from empty index {1}",obj.hashCode(), this);
        // The Entry is fetched rather than just the value, so its key can be replaced in place
        // when the removed element was serving as the key.
        MutableEntryMap.Entry mapEntry = map.getEntry(obj);
        if (mapEntry == null) {
            _LOGGER.debug("FIX THIS - ABC: object not found in collection removing {} - SB-44782", obj);
            return;
        }
        assert(mapEntry != null):Msg.format("No object found matching {0} in {1}",obj, this);
        Object mapValue = mapEntry.getValue();
        Object replaceKey;
        if (mapValue instanceof DataClassBase) {
            replaceKey = null;
            assert(mapValue.equals(obj)):Msg.format("Object being removed {0} does not match found value {1} in {2}",
                    new Object[] {obj, mapValue, this});
        } else if (mapValue instanceof Object[]) {
            Object[] array = (Object[])mapValue;
            int i = 0;
            // Stops at the matching slot or at the first null, which ends the used slots; the
            // assertion then requires that a match was found.
            for (i = 0; i < SMALL_ITEM_THRESHOLD; i++) {
                if (array[i] == null) {
                    break;
                }
                if (obj.equals(array[i])) {
                    break;
                }
            }
            assert(i < SMALL_ITEM_THRESHOLD && array[i].equals(obj)):Msg.format("Object being removed {0} is not in array {1} in {2}", 
                    new Object[] {obj, mapValue, this});
            // After compaction slot 0 holds the first survivor, or null when the array is now
            // empty, which then drops the whole entry.
            removeElementAndCompactArray(i, array);
            replaceKey = array[0];
        } else {
            HashMap map2 = (HashMap)mapValue;
            Object found = map2.remove(obj);
            assert(found == PRESENT):Msg.format("Object being removed {0} is not in map {1} in {2}", 
                    new Object[] {obj, mapValue, this});
            // Any remaining element can serve as the new key; an empty map means the bucket is
            // gone.
            replaceKey = (map2.isEmpty())
                    ? null
                    : map2.keySet().iterator().next();
        }
        size--;
        // Rekeying keeps the entry reachable through a surviving element, since the removed object
        // may have been the stored key.
        if (replaceKey != null) {
            mapEntry.setKey(replaceKey);
        } else {
            map.remove(obj);
        }
    } 

    /**
     * Shared removal for both iterator kinds: the inner iterator deletes the element from its
     * bucket, then the entry is rekeyed, removed through the outer iterator when one is given so
     * that traversal stays valid, or removed from the map directly.
     */
    private void removeViaIterator(Object obj, MultiKeyIterator outer, SingleKeyIterator inner) {
        assert(inner != null):this;
        MutableEntryMap.Entry mapEntry = map.getEntry(obj);
        assert(mapEntry != null):Msg.format("No object found matching {0} in {1}",obj, this);
        Object mapValue = mapEntry.getValue();
        Object replaceKey;
        // Must run before the array or HashMap is read, because the replacement key is taken from
        // the bucket's state after the removal.
        inner.removeInner();
        if (mapValue instanceof DataClassBase) {
            assert(mapValue.equals(obj)):Msg.format("No object found matching {0} in {1}",obj, this);
            replaceKey = null;
        } else if (mapValue instanceof Object[]) {
            Object[] array = (Object[])mapValue;
            replaceKey = array[0];
        } else {
            HashMap map2 = (HashMap)mapValue;
            replaceKey = (map2.isEmpty())
                    ? null
                    : map2.keySet().iterator().next();
        }
        size--;
        if (replaceKey != null) {
            mapEntry.setKey(replaceKey);
        } else if (outer != null) {
            outer.removeOuter();
        } else {
            map.remove(obj);
        }
    } 

    /**
     * Iterates the elements of one bucket and remembers the last returned one in current, which
     * remove needs and then clears so a second remove without next fails.
     */
    private static abstract class SingleKeyIterator implements Iterator<Object> {
        private Object current;
        private final RangeMultiSetDecorator parent;
        public SingleKeyIterator(RangeMultiSetDecorator parent) {
            this.parent = parent;
        }
        @Override
        public final Object next() {
            current = nextImpl();
            return current;
        }

        public abstract void removeInner();
        @Override
        public final void remove() {
            if (this.current == null) {
                throw new IllegalStateException("No element to remove");
            }
            // No outer iterator here, so an emptied bucket is removed from the map directly.
            parent.removeViaIterator(current, null, this);
            this.current = null;
        }

        protected abstract Object nextImpl();
    }
    
    /**
     * One shared instance serves every key with no bucket; next always throws, so current stays
     * null and remove always throws.
     */
    private static final EmptyIterator EMPTY_ITERATOR = new EmptyIterator();

    private static class EmptyIterator extends SingleKeyIterator {
        public EmptyIterator() {
            super(null);
        }
        
        @Override
        public boolean hasNext() {
            return false;
        }
        
        @Override
        public Object nextImpl() {
            throw new NoSuchElementException("No more elements");
        }

        @Override
        public void removeInner() {
            throw new IllegalStateException("No element to remove");
        }
    }
    
    private static class DirectIterator extends SingleKeyIterator {
        private DataClassBase value;

        public DirectIterator(RangeMultiSetDecorator parent, DataClassBase value) {
            super(parent);
            this.value = value;
        }

        @Override
        public boolean hasNext() {
            return value != null;
        }

        @Override
        public Object nextImpl() {
            if (value == null) {
                throw new NoSuchElementException("No more elements");
            }
            Object tmp = value;
            value = null;
            return tmp;
        }
        @Override
        public void removeInner() {
            // Nothing to do.
            // We'll remove the mapping in the map.
        }
    }

    private static class ArrayIterator extends SingleKeyIterator {

        private final Object[] values;
        private int index;

        public ArrayIterator(RangeMultiSetDecorator parent, Object[] values) {
            super(parent);
            this.values = values;
            this.index = 0;
        }

        @Override
        public boolean hasNext() {
            // A null slot ends the used part of the array.
            return index < SMALL_ITEM_THRESHOLD && values[index] != null;
        }

        @Override
        public Object nextImpl() {
            if (!hasNext()) {
                throw new NoSuchElementException("No more elements");
            }
            return values[index++];
        }
        @Override
        public void removeInner() {
            // index already points past the element just returned, so it steps back to it, and
            // compaction shifts later elements into that slot for the next call; e.g. values
            // [a,b,c] after returning b has index 2, removal sets index 1 and leaves [a,c], so
            // next returns c.
            removeElementAndCompactArray(--index, values);
        }
    }

    private class HashMapIterator extends SingleKeyIterator {
        private final Iterator<Object> innerIterator;

        public HashMapIterator(RangeMultiSetDecorator parent, Map<Object,?> values) {
            super(parent);
            this.innerIterator = values.keySet().iterator();
        }

        @Override
        public boolean hasNext() {
            return innerIterator.hasNext();
        }
        @Override
        public Object nextImpl() {
            return innerIterator.next();
        }
        @Override
        public void removeInner() {
            // Removes through the key-set iterator so the HashMap traversal stays valid.
            innerIterator.remove();
        }
    }

    /**
     * Chains the per-bucket iterators over the outer value iterator; advanced records that
     * maybeAdvance has already positioned innerIter, so repeated hasNext calls do not skip ahead.
     */
    private class MultiKeyIterator implements Iterator<Object> {
        private final Iterator<Object> outerIter;
        private SingleKeyIterator innerIter;
        private boolean advanced;

        public MultiKeyIterator(Iterator<Object> outerIter) {
            this.outerIter = outerIter;
            this.advanced = false;
        }

        private void removeOuter() {
            outerIter.remove();
        }
        @Override
        public boolean hasNext() {
            if (innerIter != null && innerIter.current != null && !innerIter.hasNext()) {
                // Stay on the current bucket so a following remove still acts on it.
                return outerIter.hasNext();
            }
            maybeAdvance();
            return innerIter != null;
        }
        @Override
        public void remove() {
            if (innerIter == null || innerIter.current == null) {
                throw new IllegalStateException("No element to remove");
            }
            // Passing this lets an emptied bucket be dropped through the outer iterator instead of
            // through the map.
            removeViaIterator(innerIter.current, this, innerIter);
            // Clears the element so a second remove before next throws.
            innerIter.current = null;
        }
        @Override
        public Object next() {
            maybeAdvance();
            if (innerIter == null) {
                throw new NoSuchElementException("No more elements");
            }
            Object tmp = innerIter.next();
            advanced = false; // Tells maybeAdvance to run again if called again
            return tmp;
        }
        private void maybeAdvance() {
            if (advanced) {
                return;
            }
            // Loops past buckets with nothing left; innerIter ends null once the outer iterator is
            // exhausted, which hasNext and next read as the end.
            while (innerIter == null || !innerIter.hasNext()) {
                if (!outerIter.hasNext()) {
                    innerIter = null;
                    return;
                }
                Object nextKey = outerIter.next();
                innerIter = getValueIter(nextKey);
            }
            advanced = true; // if we've been called, and there are more records, we'll jump out at the start of the method until the next() is called
        }
    }


    /**
     * @param key The key we're looking for
     * @return an iterator over the elements stored under this key
     */
    @Override
    public Iterator getRange(Object key) {
        // A key with no entry gives the shared empty iterator.
        return getValueIter(map.get(key));
    }

    /**
     * Chooses the iterator by the bucket's stored form, matching the three forms addImpl creates.
     */
    private SingleKeyIterator getValueIter(Object mapValue) {
        if (mapValue == null) {
            return EMPTY_ITERATOR;
        }
        if (mapValue instanceof DataClassBase) {
            return new DirectIterator(this, (DataClassBase)mapValue);
        } else if (mapValue instanceof Object[]) {
            return new ArrayIterator(this, (Object[])mapValue);
        }
        return new HashMapIterator(this, (HashMap)mapValue);            
    }

    @Override
    public String toString() {
        return "RangeMultiSetDecorator [size=" + this.size + ", map=" + this.map + "] -> " + super.toString();
    }


    /**
     * Clears slot i and shifts the following used slots down by one until a null or the threshold,
     * keeping used slots contiguous from slot 0; e.g. [a,b,c,null] with i 0 becomes
     * [b,c,null,null].
     */
    private static void removeElementAndCompactArray(int i, Object[] array) {
        assert(i < SMALL_ITEM_THRESHOLD);
        array[i++] = null;
        // Copy down to next spot
        while (i < SMALL_ITEM_THRESHOLD) {
            if (array[i] == null) {
                break;
            }
            array[i-1] = array[i];
            array[i] = null;
            i++;
        }         
    }
    
    /**
     * Used by removeThis for debug messages about removals it ignores.
     */
    private static final Logger _LOGGER = LoggerFactory.getLogger(RangeMultiSetDecorator.class);
}

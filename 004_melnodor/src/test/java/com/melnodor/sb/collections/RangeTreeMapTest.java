/*
 * Exercises RangeTreeMap with int[] keys {major, minor} and Integer values major*10+minor, over
 * six entries from {1,1} to {3,2}. rangeIterator takes a direction and a comparator/key pair for
 * each bound. The tests show that bounds are inclusive under their comparator, that a null or
 * always-equal comparator leaves a side open, and that false walks downward. Removing through the
 * iterator changes the map, even after hasNext has moved ahead. A last check shows that HasherSet
 * ignores a repeated key.
 */
package com.melnodor.sb.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class RangeTreeMapTest {

    /** Keys are {major, minor}; PREFIX compares only the major part, FULL both. */
    private static final Comparator<int[]> FULL = (a, b) -> a[0] != b[0] ? Integer.compare(a[0], b[0]) : Integer.compare(a[1], b[1]);
    private static final Comparator<int[]> PREFIX = (a, b) -> Integer.compare(a[0], b[0]);
    /**
     * Every key compares equal to the bound, so a bound using it matches everything and leaves
     * that side open.
     */
    private static final Comparator<int[]> NOTHING = (a, b) -> 0;

    /**
     * Each value spells its key, so {2,1} maps to 21, which keeps the expected orders readable.
     */
    private static RangeTreeMap map() {
        RangeTreeMap m = new RangeTreeMap(FULL);
        for (int major = 1; major <= 3; major++) {
            for (int minor = 1; minor <= 2; minor++) {
                m.put(new int[] { major, minor }, major * 10 + minor);
            }
        }
        return m;
    }

    private static List<Object> list(Iterator<?> it) {
        List<Object> ret = new ArrayList<>();
        it.forEachRemaining(ret::add);
        return ret;
    }

    @Test
    public void rangesIncludeTheirBoundsByPrefix() {
        RangeTreeMap m = map();
        // Both bounds are {2,0} under PREFIX, so they match any key with major 2: {2,1} and {2,2}
        // are in, and minor 0 never matters.
        assertEquals(Arrays.asList(21, 22), list(m.rangeIterator(true, PREFIX, new int[] { 2, 0 }, PREFIX, new int[] { 2, 0 })));
        // Descending with no lower bound, the inclusive PREFIX bound starts at major 2 and the
        // walk runs 22, 21, 12, 11.
        assertEquals(Arrays.asList(22, 21, 12, 11),
                     list(m.rangeIterator(false, null, null, PREFIX, new int[] { 2, 0 })));
        // The FULL lower bound {2,2} includes 22, and the NOTHING upper bound lets the walk run on
        // through 31 and 32.
        assertEquals(Arrays.asList(22, 31, 32), list(m.rangeIterator(true, FULL, new int[] { 2, 2 }, NOTHING, null)));
        // A lower bound above the upper bound yields an empty range rather than an error.
        assertEquals(Arrays.asList(), list(m.rangeIterator(true, PREFIX, new int[] { 3, 0 }, PREFIX, new int[] { 1, 0 })));
    }

    @Test
    public void removingThroughARangeRemovesFromTheMap() {
        RangeTreeMap m = map();
        Iterator<?> it = m.rangeIterator(true, PREFIX, new int[] { 1, 0 }, PREFIX, new int[] { 1, 0 });
        it.next();
        it.remove();
        // The range was major 1, and its first entry {1,1} was removed, leaving five of the six.
        assertEquals(5, m.size());
        assertNull(m.get(new int[] { 1, 1 }));
    }

    @Test
    public void removingAfterHasNextRemovesTheReturnedEntry() {
        RangeTreeMap m = map();
        Iterator<?> it = m.rangeIterator(true, PREFIX, new int[] { 1, 0 }, PREFIX, new int[] { 2, 0 });
        assertEquals(11, it.next());
        // hasNext may move the iterator on to 12, yet the following remove must still delete 11,
        // the entry next last returned.
        it.hasNext();
        it.remove();
        assertEquals(Arrays.asList(12, 21, 22, 31, 32), list(m.values().iterator()));
        assertEquals(12, it.next());
        it.remove();
        // With 12 removed, the range holds only major 2. Draining it leaves 22 as the last
        // returned entry, so the next remove deletes 22, leaving 21, 31, 32.
        assertEquals(Arrays.asList(21, 22), list(it));
        it.remove();
        assertEquals(Arrays.asList(21, 31, 32), list(m.values().iterator()));
    }

    @Test
    public void keysCanBeReplacedByEqualKeys() {
        RangeTreeMap m = map();
        int[] replacement = { 2, 1 };
        // The new key is a different array that is equal under FULL, so the entry keeps its place
        // and lookups still find it.
        m.getEntry(new int[] { 2, 1 }).setKey(replacement);
        assertEquals(21, m.get(new int[] { 2, 1 }));
        // The reverse iterator yields all six values in descending key order, unaffected by the
        // replacement.
        assertEquals(Arrays.asList(32, 31, 22, 21, 12, 11), list(m.reversibleValues().reverseIterator()));
    }

    @Test
    public void hasherSetAddsOnlyNewKeys() {
        // The second add of "a" finds an equal key and adds nothing, so the size ends at 2.
        HasherSet s = new HasherSet(HasherMap.DEFAULT_HASHER);
        s.add("a");
        s.add("a");
        s.add("b");
        assertEquals(2, s.size());
    }
}

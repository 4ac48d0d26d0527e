/*
 * Checks a sorted map keyed by two-part keys after its comparator is switched to one that compares
 * only the first part. The map must still hold every entry and must seek correctly from a
 * one-element key.
 */
package clojure.lang;

import static org.junit.Assert.assertEquals;

import java.util.Comparator;

import org.junit.Test;

/**
 * Seeking a sorted map by a key prefix.
 */
public class UnsafeClojureUtilTest {

    @Test
    public void aPrefixComparatorSeeksToTheFirstKeyWithThePrefix() {
        Comparator<String[]> full = Comparator.<String[], String>comparing(k -> k[0]).thenComparing(k -> k[1]);
        Comparator<String[]> prefix = Comparator.comparing(k -> k[0]);
        UnsafeClojureUtil.forceLoad();
        PersistentTreeMap tree = new PersistentTreeMap(null, full);
        for (String[] key : new String[][] { { "a", "2" }, { "b", "1" }, { "b", "3" }, { "c", "0" } }) {
            tree = tree.assoc(key, key[0] + key[1]);
        }
        PersistentTreeMap byPrefix = UnsafeClojureUtil.changeComparator(tree, prefix);
        assertEquals(4, byPrefix.count());
        // Under the prefix comparator, seeking from {"b"} lands on the first "b" key, so the seq
        // yields b1 and then b3.
        ISeq s = byPrefix.seqFrom(new String[] { "b" }, true);
        assertEquals("b1", ((IMapEntry) s.first()).val());
        assertEquals("b3", ((IMapEntry) s.next().first()).val());
    }
}

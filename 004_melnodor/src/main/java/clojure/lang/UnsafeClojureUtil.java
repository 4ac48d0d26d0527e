package clojure.lang;

import java.util.Comparator;

/**
 * Access to package-private parts of Clojure's persistent collections, for the shadowing query
 * tables. It sits in Clojure's package for that reason.
 */
public final class UnsafeClojureUtil {

    private UnsafeClojureUtil() {
    }

    /**
     * Loads and initializes Clojure's runtime, then the collection classes the tables use. The
     * runtime has to come first: a collection class initialized before it fails inside Clojure.
     */
    public static void forceLoad() {
        if (RT.T == null || PersistentTreeMap.EMPTY == null || PersistentHashMap.EMPTY == null) {
            throw new IllegalStateException("Clojure collections failed to initialize");
        }
    }

    /**
     * A view of the tree that searches with another comparator, without copying it. The comparator
     * must order the keys as the tree's own comparator does, or compare more coarsely (a key
     * prefix); then seeks such as {@link PersistentTreeMap#seqFrom(Object, boolean)} can start at a
     * partial key.
     */
    public static PersistentTreeMap changeComparator(PersistentTreeMap tree, Comparator<?> comparator) {
        return new PersistentTreeMap(tree._meta, comparator, tree.tree, tree._count);
    }
}

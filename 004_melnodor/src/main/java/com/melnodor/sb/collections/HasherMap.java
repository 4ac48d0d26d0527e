package com.melnodor.sb.collections;

import java.io.Serializable;
import java.util.Iterator;

/**
 * <p>Hashed map implementation that allows specification of custom
 * hashing and key equality by the
 * {@link com.melnodor.sb.collections.Hasher} interface.</p>
 */

public class HasherMap extends AbstractHashedMap implements Serializable {

    /**
     * Delegates to hashCode and equals. A null key throws a NullPointerException.
     */
    public static final Hasher DEFAULT_HASHER = new Hasher() {
        @Override
        public int hash(final Object o) {
            return o.hashCode();
        }

        @Override
        public boolean isEqual(final Object o1, final Object o2) {
            return o1.equals(o2);
        }
    };

    private final Hasher hasher;

    public HasherMap(final Hasher h) {
        // Initial capacity 16, load factor 0.75, threshold 12 (16 * 0.75).
        super(16, 0.75F, 12);
        hasher = h;
    }

    @Override
    protected int hash(final Object key) {
        return hasher.hash(key);
    }

    @Override
    protected boolean isEqualKey(final Object key1, final Object key2) {
        return hasher.isEqual(key1, key2);
    }

    /**
     * Returns an iterator over all of this map's values.  The iteration order
     * is undefined.
     */
    public Iterator valuesIterator() {
        return values().iterator();
    }

    /**
     * This operation is not supported
     *
     * @throws UnsupportedOperationException in every case
     */
    public Iterator valuesReverseIterator() {
        // Always throws, because hashed iteration has no defined order to reverse.
        throw new UnsupportedOperationException("No reverse iterator on hasher maps");
    }

}

package com.melnodor.sb.collections;

/**
 * Hashed map whose subclasses choose hashing and key equality (see {@link HasherMap}), with
 * entries whose key can be replaced in place by an equal key ({@link MutableEntryMap}).
 */
public abstract class AbstractHashedMap extends org.apache.commons.collections.map.AbstractHashedMap
    implements MutableEntryMap {

    protected AbstractHashedMap(int initialCapacity, float loadFactor, int threshold) {
        super(initialCapacity, loadFactor, threshold);
    }

    /** An entry that can take a new key equal to its old one. */
    protected static class MutableHashEntry extends HashEntry implements MutableEntryMap.Entry {
        protected MutableHashEntry(HashEntry next, int hashCode, Object key, Object value) {
            super(next, hashCode, key, value);
        }

        @Override
        public void setKey(Object key) {
            this.key = key;
        }
    }

    @Override
    protected HashEntry createEntry(HashEntry next, int hashCode, Object key, Object value) {
        return new MutableHashEntry(next, hashCode, key, value);
    }

    @Override
    public MutableHashEntry getEntry(Object key) {
        return (MutableHashEntry) super.getEntry(key);
    }

    /**
     * Adds a mapping only if the key is not mapped yet.
     *
     * @return true if the mapping was added
     */
    public boolean putNew(Object key, Object value) {
        if (super.getEntry(key) != null) {
            return false;
        }
        put(key, value);
        return true;
    }
}

package com.melnodor.sb.collections;

/**
 * This interface must be implemented to override the behavior
 * of the standard java hashing methods used by the collections
 * library. See {@link HasherMap}
 * {@link HasherMultiSet} and 
 * {@link HasherSet}.
 */
public interface Hasher<T>
{
    /**
     * Values that isEqual reports as equal must return the same hash.
     */
    public int hash (T value);
    public boolean isEqual (T val1, T val2);
}

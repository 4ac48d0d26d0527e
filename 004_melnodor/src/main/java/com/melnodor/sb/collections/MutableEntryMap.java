package com.melnodor.sb.collections;

import java.util.Map;

/**
 * Adds direct access to entries, so a caller can rekey an entry in place.
 */
public interface MutableEntryMap extends Map {

    /**
     * Returns the {@link MutableEntryMap.Entry} corresponding to the
     * given {@code key}.
     */
    public Entry getEntry(Object key);

    /**
     * An entry that allows mutating its key via the {@link #setKey(Object)} method.
     * This should be used with care as it can bring the {@link MutableEntryMap}
     * to an inconsistent state.
     */
    public interface Entry extends Map.Entry {

        /**
         * Sets the entry's key.
         * <p>
         * This should be used with care as it can bring the {@link MutableEntryMap}
         * to an inconsistent state.
         */
        public void setKey(Object key);

    }

}

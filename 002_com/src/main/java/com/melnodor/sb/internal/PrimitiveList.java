package com.melnodor.sb.internal;

import java.util.Collection;

/**
 * A list of immutable values (numbers, strings, timestamps, blobs, booleans), which are shared
 * with the source list.
 */
public class PrimitiveList<T> extends DataList<T> {

    private static final long serialVersionUID = 1L;

    public PrimitiveList(Collection<?> source) {
        super(source.toArray());
    }
}

package com.melnodor.sb.collections;

import java.io.Serializable;

/**
 * <p>Multi-set implementation backed by a {@link HasherMap}, which
 * allows specification of custom behavior by the
 * {@link com.melnodor.sb.collections.Hasher} interface.</p>
 */

public class HasherMultiSet extends RangeMultiSetDecorator implements Serializable {

    /**
     * Multi-set behaviour comes from RangeMultiSetDecorator. Hashing and key equality come from h.
     */
    public HasherMultiSet(final Hasher h) {
        super(new HasherMap(h));
    }
}

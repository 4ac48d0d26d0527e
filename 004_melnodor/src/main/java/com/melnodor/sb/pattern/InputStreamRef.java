package com.melnodor.sb.pattern;

import com.melnodor.sb.expr.TupleItem;

/**
 * A reference to an input stream, identified by its tuple handle.
 */
public class InputStreamRef {
    
    private final TupleItem tupleItem;
    
    public InputStreamRef(TupleItem tupleItem) {
        this.tupleItem = tupleItem;
    }

    public TupleItem getTupleItem() { return tupleItem; }
    
    /**
     * Equality depends only on the tuple handle of the item. Two references with different items
     * but the same handle are equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof InputStreamRef && tupleItem.getTupleHandle().equals(((InputStreamRef)o).tupleItem.getTupleHandle());
    }

    /**
     * Hashes the same tuple handle that equals compares.
     */
    @Override
    public int hashCode() { return tupleItem.getTupleHandle().hashCode(); }
}

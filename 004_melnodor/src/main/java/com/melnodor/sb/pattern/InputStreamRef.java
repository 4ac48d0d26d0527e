package com.melnodor.sb.pattern;

import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.runtime.InputPort;
import com.melnodor.sb.runtime.Item;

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
     * The name of the stream: a stream's name, an input port's default name (input1, ...);
     * null when the item has none.
     */
    public String getName() {
        if (tupleItem instanceof InputPort) {
            return ((InputPort) tupleItem).getDefaultName();
        }
        if (tupleItem instanceof Item) {
            return ((Item) tupleItem).getName();
        }
        return null;
    }
    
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

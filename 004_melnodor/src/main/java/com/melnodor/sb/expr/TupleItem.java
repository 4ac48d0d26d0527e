package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;

/** Represents the opaque association between a schema and a tuple-handle.
 *  This interface simply identifies tuples with their associated tuple-handles
 *  and their schemas.  The handles do not point to any particular 
 *  datum.
 */
public interface TupleItem {
    
    /** Return the schema for this item. */
    public Schema getSchema();

    /** Return the tuple handle. */
    public TupleHandle getTupleHandle();
}

package com.melnodor.sb;

/**
 * Converts tuples between an operator's internal schema, which has capture fields, and the
 * expanded schema seen outside, in which the captured fields are present.
 */
public interface TupleCaptureTransformer {
    /**
     * Converts a tuple of the collapsed (internal) schema to the expanded schema.
     */
    Tuple expand(Tuple in) throws TupleException;

    /**
     * Converts a tuple of the expanded schema to the collapsed (internal) schema.
     */
    Tuple collapse(Tuple in) throws TupleException;

    Schema getCollapsedSchema();

    Schema getExpandedSchema();
}

package com.melnodor.sb;

/**
 * Base class of the tuples whose classes the server generates for a schema, such as the argument
 * tuples of prepared table queries. Fields are read and written through the Tuple API.
 */
public abstract class CompiledTuple extends Tuple {

    private static final long serialVersionUID = 1L;

    protected CompiledTuple(Schema schema) {
        super(schema);
    }
}

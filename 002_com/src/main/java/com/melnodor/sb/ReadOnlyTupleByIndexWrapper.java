package com.melnodor.sb;

/**
 * A read-only view of a tuple under another schema with the same fields in the same order, such
 * as the visible schema of a tuple kept in its sanitized form: field i of the view is field i of
 * the base tuple.
 */
public class ReadOnlyTupleByIndexWrapper extends ReadWriteTupleWrapper {

    private static final long serialVersionUID = 1L;

    /**
     * @throws IllegalArgumentException if the schemas differ in their number of fields
     */
    public ReadOnlyTupleByIndexWrapper(Schema visibleSchema, Tuple base) {
        super(visibleSchema, base);
        if (visibleSchema.getFieldCount() != base.getSchema().getFieldCount()) {
            throw new IllegalArgumentException("The visible schema has " + visibleSchema.getFieldCount()
                    + " fields, the tuple has " + base.getSchema().getFieldCount());
        }
    }

    /** A read-only view of the visible schema over a clone of the base. */
    @Override
    public Tuple clone() throws CloneNotSupportedException {
        return new ReadOnlyTupleByIndexWrapper(getSchema(), getBaseTuple().clone());
    }

    @Override
    protected Tuple writable() {
        throw new UnsupportedOperationException("attempting to modify a read-only tuple");
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    /** A writable copy under the visible schema. */
    @Override
    public Tuple createWritableTuple() {
        return new TupleRep(this);
    }
}

/*
 * Wraps a tuple so its fields can be read and written through a schema of its own, with field i of
 * the wrapper schema mapping to field i of the base schema. Getters, isNull and the serialization
 * methods delegate straight to the current base. Setters, setTupleId, clear and hammerSchema first
 * go through writable(), which swaps a read-only base for a writable copy held in the same field.
 * Because setBaseTuple simply replaces that field, a caller that wants the values written to a
 * read-only base must fetch getBaseTuple() before swapping in the next tuple.
 */
package com.melnodor.sb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * A tuple that reads and writes the fields of a base tuple, field by field at the same index. The
 * base can be replaced, so one wrapper serves a stream of tuples. A read-only base is copied into
 * a writable tuple the first time a field is set; {@link #getBaseTuple()} then returns the copy.
 */
public class ReadWriteTupleWrapper extends Tuple {

    private static final long serialVersionUID = 1L;

    /**
     * The current base. writable() reads and replaces it, so after a write to a read-only base it
     * holds the copy, not the tuple passed in.
     */
    private Tuple base;

    public ReadWriteTupleWrapper(Tuple base) {
        // Uses the base's own schema, so bf maps each field to the base field with the same index
        // and the same definition.
        this(base.getSchema(), base);
    }

    /**
     * @param schema the schema this tuple shows, which has the fields of the base schema in order
     */
    protected ReadWriteTupleWrapper(Schema schema, Tuple base) {
        super(schema);
        // bf requires every field index of schema to exist in the base schema, so the base must
        // have at least as many fields as this schema.
        this.base = base;
    }

    public Tuple getBaseTuple() {
        return base;
    }

    /**
     * Any writable copy made from the previous base is dropped from the wrapper, and the next
     * write to a read-only new base copies it again.
     */
    public void setBaseTuple(Tuple base) {
        this.base = base;
    }

    /**
     * An independent copy: this tuple's schema over a clone of the base, which a later
     * setBaseTuple or change of the base does not reach.
     *
     * @throws CloneNotSupportedException if the base tuple cannot be cloned
     */
    @Override
    public Tuple clone() throws CloneNotSupportedException {
        return new ReadWriteTupleWrapper(getSchema(), base.clone());
    }

    /** The base tuple to write to, copied first if it is read-only. */
    protected Tuple writable() throws TupleException {
        // Example: wrapping read-only tuple t and calling setInt on field 0 replaces base with a
        // writable copy of t and sets field 0 in that copy. t keeps its old value, and later reads
        // come from the copy.
        if (base.isReadOnly()) {
            base = base.createWritableTuple();
        }
        return base;
    }

    /** The field of the base tuple at the index of the given field. */
    private Schema.Field bf(Schema.Field f) {
        // Matching is by index only, not by name or type: the wrapper field at index 2 reads and
        // writes whatever base field has index 2.
        return base.getSchema().getField(f.getIndex());
    }

    @Override
    protected boolean isNullImpl(Schema.Field f) {
        // Reads never call writable(), so they never copy a read-only base.
        return base.isNull(bf(f));
    }

    @Override
    protected byte[] getStringBytesImpl(Schema.Field f) throws TupleException {
        return base.getStringBytes(bf(f));
    }

    @Override
    protected long getStringOffLenForCodeGenImpl(Schema.Field f) throws TupleException {
        return base.getStringOffLenForCodeGen(bf(f));
    }

    @Override
    protected byte[] getStringBytesForCodeGenImpl(Schema.Field f) throws TupleException {
        return base.getStringBytesForCodeGen(bf(f));
    }

    @Override
    protected ByteArrayView getStringBufferImpl(Schema.Field f) throws TupleException {
        return base.getStringBuffer(bf(f));
    }

    @Override
    protected boolean getBooleanImpl(Schema.Field f) throws TupleException {
        return base.getBoolean(bf(f));
    }

    @Override
    protected byte getBooleanAsByteImpl(Schema.Field f) throws TupleException {
        return base.getBooleanAsByte(bf(f));
    }

    @Override
    protected double getDoubleImpl(Schema.Field f) throws TupleException {
        return base.getDouble(bf(f));
    }

    @Override
    protected int getIntImpl(Schema.Field f) throws TupleException {
        return base.getInt(bf(f));
    }

    @Override
    protected long getLongImpl(Schema.Field f) throws TupleException {
        return base.getLong(bf(f));
    }

    @Override
    protected String getStringImpl(Schema.Field f) throws TupleException {
        return base.getString(bf(f));
    }

    @Override
    protected Timestamp getTimestampImpl(Schema.Field f) throws TupleException {
        return base.getTimestamp(bf(f));
    }

    @Override
    protected long getTimestampAsLongImpl(Schema.Field f) throws TupleException {
        return base.getTimestampAsLong(bf(f));
    }

    @Override
    protected ByteArrayView getBlobBufferImpl(Schema.Field f) throws TupleException {
        return base.getBlobBuffer(bf(f));
    }

    @Override
    protected Tuple getTupleImpl(Schema.Field f) throws TupleException {
        return base.getTuple(bf(f));
    }

    @Override
    protected List<?> getListImpl(Schema.Field f) throws TupleException {
        return base.getList(bf(f));
    }

    @Override
    protected Function getFunctionImpl(Schema.Field f) throws TupleException {
        return base.getFunction(bf(f));
    }

    @Override
    protected Tuple getCaptureImpl(Schema.Field f) throws TupleException {
        return base.getCapture(bf(f));
    }

    @Override
    protected int setStringBytesImpl(Schema.Field f, byte[] value, boolean dontTruncate) throws TupleException {
        // Every setter has this shape: writable() is evaluated before bf, so bf looks up the field
        // in the schema of the copy when a copy is made.
        return writable().setStringBytes(bf(f), value, dontTruncate);
    }

    @Override
    protected void setStringBytesImpl(Schema.Field f, byte[] value, long offLen) throws TupleException {
        writable().setStringBytes(bf(f), value, offLen);
    }

    @Override
    protected int setStringBufferImpl(Schema.Field f, ByteArrayView value, boolean dontTruncate) throws TupleException {
        return writable().setStringBuffer(bf(f), value, dontTruncate);
    }

    @Override
    protected void setBooleanImpl(Schema.Field f, boolean value) throws TupleException {
        writable().setBoolean(bf(f), value);
    }

    @Override
    protected void setDoubleImpl(Schema.Field f, double value) throws TupleException {
        writable().setDouble(bf(f), value);
    }

    @Override
    protected void setIntImpl(Schema.Field f, int value) throws TupleException {
        writable().setInt(bf(f), value);
    }

    @Override
    protected void setBlobBufferImpl(Schema.Field f, ByteArrayView value) throws TupleException {
        writable().setBlobBuffer(bf(f), value);
    }

    @Override
    protected void setLongImpl(Schema.Field f, long value) throws TupleException {
        writable().setLong(bf(f), value);
    }

    @Override
    protected int setStringImpl(Schema.Field f, String value, boolean dontTruncate) throws TupleException {
        return writable().setString(bf(f), value, dontTruncate);
    }

    @Override
    protected void setTimestampImpl(Schema.Field f, Timestamp value) throws TupleException {
        writable().setTimestamp(bf(f), value);
    }

    @Override
    protected void setTimestampImpl(Schema.Field f, long value) throws TupleException {
        writable().setTimestamp(bf(f), value);
    }

    @Override
    protected void setTupleImpl(Schema.Field f, Tuple value) throws TupleException {
        writable().setTuple(bf(f), value);
    }

    @Override
    protected void setListImpl(Schema.Field f, List<?> value) throws TupleException {
        writable().setList(bf(f), value);
    }

    @Override
    protected void setFunctionImpl(Schema.Field f, Function value) throws TupleException {
        writable().setFunction(bf(f), value);
    }

    @Override
    protected void setCaptureImpl(Schema.Field f, Tuple value) throws TupleException {
        writable().setCapture(bf(f), value);
    }

    @Override
    protected void setNullImpl(Schema.Field f) {
        // This method declares no checked exceptions, so a TupleException from copying or writing
        // is rethrown wrapped in StreamBaseRuntimeException.
        try {
            writable().setNull(bf(f));
        } catch (TupleException e) {
            throw new StreamBaseRuntimeException(e);
        }
    }

    @Override
    public int getTupleId() throws TupleException {
        // Read from the base without copying it.
        return base.getTupleId();
    }

    @Override
    public void setTupleId(int id) throws TupleException {
        // Even setting only the id copies a read-only base.
        writable().setTupleId(id);
    }

    @Override
    public void clear() {
        try {
            writable().clear();
        } catch (TupleException e) {
            // A failure to copy or clear surfaces as UnsupportedOperationException, keeping the
            // original message and cause.
            throw new UnsupportedOperationException(e.getMessage(), e);
        }
    }

    @Override
    public void verify() throws TupleException {
        base.verify();
    }

    @Override
    public void hammerSchema(Schema schema) {
        try {
            // The base's schema is changed first. If that throws, the runtime exception skips the
            // next line and the wrapper keeps its old schema.
            writable().hammerSchema(schema);
        } catch (TupleException e) {
            throw new StreamBaseRuntimeException(e);
        }
        this.schema = schema;
    }

    @Override
    public boolean isReadOnly() {
        // Always false, even over a read-only base, since each write goes through writable().
        return false;
    }

    @Override
    public ByteOrder getByteOrder() {
        return base.getByteOrder();
    }

    @Override
    public Tuple createWritableTuple() {
        // Built by the base, so it carries the base's field values and the schema the base gives
        // it, not this wrapper's schema.
        return base.createWritableTuple();
    }

    @Override
    public int serialize(byte[] dest, int offset) {
        // The serialized bytes, sizes and length all describe the base tuple; the wrapper adds
        // nothing of its own to them.
        return base.serialize(dest, offset);
    }

    @Override
    public ByteBuffer toByteBuffer() {
        return base.toByteBuffer();
    }

    @Override
    public int getSizeUpperBound() {
        return base.getSizeUpperBound();
    }

    @Override
    public int getTupleLength() {
        return base.getTupleLength();
    }
}

package com.melnodor.sb.codegen.activevoice;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompiledTuple;
import com.melnodor.sb.Function;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.BitOps;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * Base of the generated tuple classes (GenTuple_*): a {@link Tuple} view over a generated data
 * class instance. The generated subclass implements the typed get/set methods for the field types
 * its schema has, null handling, {@link #copy}, {@link #assign} and the data class accessors;
 * every other typed access fails as a field of the wrong type. Serialization goes through a
 * {@link Tuple} copy of the values.
 */
public abstract class DataClassTupleBase extends CompiledTuple {

    private static final long serialVersionUID = -6166380569049711545L;

    /** {@link #getTupleImpl(Schema.Field, int)} flag: create the nested tuple when the field is null. */
    public static final int CREATE_IF_NULL = 1;
    /** {@link #getTupleImpl(Schema.Field, int)} flag: throw NullValueException when the field is null. */
    public static final int THROW_ON_NULL = 2;

    private final transient RuntimeEnv env;
    private final transient CaptureManager captureManager;
    private boolean readOnly;
    private int tupleId;

    protected DataClassTupleBase(RuntimeEnv env, Schema schema, boolean readOnly, CaptureManager captureManager) {
        super(schema);
        this.env = env;
        this.readOnly = readOnly;
        this.captureManager = captureManager;
    }

    // ------------------------------------------------------------ implemented by generated code

    public abstract DataClassBase getDataClass();

    /** Makes this tuple a view of another data class instance of the generated type. */
    public abstract void setDataClass(DataClassBase dataClass);

    /** A tuple over a copy of the data class. */
    public abstract DataClassTupleBase copy(boolean readOnly) throws CloneNotSupportedException;

    /** Copies the field values of another tuple of the same schema into the data class. */
    public abstract void assign(Tuple tuple) throws EvalException, TupleException;

    @Override
    protected abstract boolean isNullImpl(Schema.Field f);

    @Override
    protected abstract void setNullImpl(Schema.Field f);

    // ------------------------------------------------------------ helpers of generated code

    public RuntimeEnv getEnv() {
        return env;
    }

    public CaptureManager getCaptureManager() {
        return captureManager;
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    /** Throws an unchecked exception if this tuple may not be changed. */
    protected void throwOnReadOnly() {
        if (readOnly) {
            throw new UnsupportedOperationException("Tuple is read-only");
        }
    }

    /** The exception for a field this tuple has no value of the requested type for. */
    public static TupleException throwNoSuchField(Schema.Field field) {
        return new TupleException(Msg.format("No {0} field {1} in this tuple",
                                             field.getDataType(), field.getName()));
    }

    protected void throwNullValueException(int fieldIndex) throws NullValueException {
        throw new NullValueException(Msg.format("Field {0} is null", getSchema().getField(fieldIndex).getName()));
    }

    protected static boolean createIfNullSet(int flags) {
        return (flags & CREATE_IF_NULL) != 0;
    }

    protected static boolean throwOnNullSet(int flags) {
        return (flags & THROW_ON_NULL) != 0;
    }

    /** The nested tuple of field {@code index} of another tuple, or null when that is null. */
    protected static Tuple getTupleAtField(int index, Tuple tuple) throws TupleException {
        return tuple.isNull(index) ? null : tuple.getTuple(index);
    }

    /** Drops the cached views of nested tuples; generated for schemas with tuple fields. */
    public void resetSubFields() throws TupleException {
    }

    /** Detaches this tuple from its data class. */
    public void reset() {
        setDataClass(null);
    }

    /** Makes this tuple read-only and returns it. */
    public Tuple createReadOnlyTuple() {
        readOnly = true;
        return this;
    }

    /**
     * Writes the tuple in the serialized tuple format; generated tuples that show only some fields
     * of their data class override this.
     */
    public void serialize(ByteOrderedDataOutput out, int id) throws EvalException {
        getDataClass().serializeToBytes(out, id);
    }

    @Override
    public DataClassTupleBase clone() throws CloneNotSupportedException {
        return copy(isReadOnly());
    }

    /** A plain tuple with this tuple's values and tuple id. */
    protected Tuple toPlainTuple() {
        Tuple t = getSchema().createTuple(getByteOrder());
        try {
            for (Schema.Field f : getSchema().getFields()) {
                if (!isNull(f)) {
                    t.setField(f, getField(f));
                }
            }
            t.setTupleId(getTupleId());
        } catch (TupleException e) {
            throw new IllegalStateException(e);
        }
        return t;
    }

    // ------------------------------------------------------------ Tuple

    @Override
    public ByteBuffer toByteBuffer() {
        return toPlainTuple().toByteBuffer();
    }

    @Override
    public ByteOrder getByteOrder() {
        return RuntimeEnv.getByteOrder();
    }

    @Override
    public int getTupleId() {
        return tupleId;
    }

    @Override
    public void setTupleId(int id) {
        tupleId = id;
    }

    @Override
    public void clear() {
        throwOnReadOnly();
        try {
            resetSubFields();
        } catch (TupleException e) {
            throw new IllegalStateException(e);
        }
        DataClassBase dc = getDataClass();
        if (dc != null) {
            dc.clear();
        }
    }

    @Override
    public void verify() throws TupleException {
    }

    @Override
    public int serialize(byte[] dest, int offset) {
        return toPlainTuple().serialize(dest, offset);
    }

    @Override
    public int getSizeUpperBound() {
        return toPlainTuple().getSizeUpperBound();
    }

    @Override
    public Tuple createWritableTuple() {
        try {
            return copy(false);
        } catch (CloneNotSupportedException e) {
            return toPlainTuple();
        }
    }

    @Override
    public int getTupleLength() {
        return toPlainTuple().getTupleLength();
    }

    @Override
    public void hammerSchema(Schema newSchema) {
        schema = newSchema;
    }

    // ------------------------------------------------------------ typed access, by default absent

    @Override
    protected byte[] getStringBytesImpl(Schema.Field f) throws TupleException {
        return Util.stringToBytes(getStringImpl(f));
    }

    @Override
    protected long getStringOffLenForCodeGenImpl(Schema.Field f) throws TupleException {
        return BitOps.makeOffLen(ByteArrayView.makeView(getStringBytesImpl(f)));
    }

    @Override
    protected byte[] getStringBytesForCodeGenImpl(Schema.Field f) throws TupleException {
        return getStringBytesImpl(f);
    }

    @Override
    protected ByteArrayView getStringBufferImpl(Schema.Field f) throws TupleException {
        return ByteArrayView.makeView(getStringBytesImpl(f));
    }

    @Override
    protected boolean getBooleanImpl(Schema.Field f) throws TupleException {
        throw throwNoSuchField(f);
    }

    @Override
    protected byte getBooleanAsByteImpl(Schema.Field f) throws TupleException {
        if (isNullImpl(f)) {
            return 2;
        }
        return getBooleanImpl(f) ? (byte) 1 : (byte) 0;
    }

    @Override
    protected double getDoubleImpl(Schema.Field f) throws TupleException {
        throw throwNoSuchField(f);
    }

    @Override
    protected int getIntImpl(Schema.Field f) throws TupleException {
        throw throwNoSuchField(f);
    }

    @Override
    protected long getLongImpl(Schema.Field f) throws TupleException {
        throw throwNoSuchField(f);
    }

    @Override
    protected String getStringImpl(Schema.Field f) throws TupleException {
        throw throwNoSuchField(f);
    }

    @Override
    protected Timestamp getTimestampImpl(Schema.Field f) throws TupleException {
        throw throwNoSuchField(f);
    }

    @Override
    protected long getTimestampAsLongImpl(Schema.Field f) throws TupleException {
        return getTimestampImpl(f).getValue();
    }

    @Override
    protected ByteArrayView getBlobBufferImpl(Schema.Field f) throws TupleException {
        throw throwNoSuchField(f);
    }

    @Override
    protected Tuple getTupleImpl(Schema.Field f) throws TupleException {
        return getTupleImpl(f, THROW_ON_NULL);
    }

    /** A nested tuple field, created or refused when null as the flags say. */
    protected Tuple getTupleImpl(Schema.Field f, int flags) throws TupleException {
        throw throwNoSuchField(f);
    }

    @Override
    protected List<?> getListImpl(Schema.Field f) throws TupleException {
        throw throwNoSuchField(f);
    }

    @Override
    protected Function getFunctionImpl(Schema.Field f) throws TupleException {
        throw throwNoSuchField(f);
    }

    @Override
    protected Tuple getCaptureImpl(Schema.Field f) throws TupleException {
        throw throwNoSuchField(f);
    }

    /** Sets a string field; a null value makes the field null. */
    protected void setStringImpl(Schema.Field f, CharSequence value) throws TupleException, NullValueException {
        throw throwNoSuchField(f);
    }

    @Override
    protected int setStringImpl(Schema.Field f, String value, boolean dontTruncate) throws TupleException {
        setStringImpl(f, (CharSequence) value);
        return SetResult.NOFLAGS;
    }

    @Override
    protected int setStringBytesImpl(Schema.Field f, byte[] value, boolean dontTruncate) throws TupleException {
        setStringImpl(f, value == null ? null : (CharSequence) Util.bytesToString(value));
        return SetResult.NOFLAGS;
    }

    @Override
    protected void setStringBytesImpl(Schema.Field f, byte[] value, long offLen) throws TupleException {
        setStringImpl(f, value == null ? null : (CharSequence) ByteArrayView.makeView(value,
            BitOps.offsetFromOffLen(offLen), BitOps.lengthFromOffLen(offLen)).asString());
    }

    @Override
    protected int setStringBufferImpl(Schema.Field f, ByteArrayView value, boolean dontTruncate) throws TupleException {
        setStringImpl(f, value == null ? null : (CharSequence) value.asString());
        return SetResult.NOFLAGS;
    }

    @Override
    protected void setBooleanImpl(Schema.Field f, boolean value) throws TupleException {
        throw throwNoSuchField(f);
    }

    @Override
    protected void setDoubleImpl(Schema.Field f, double value) throws TupleException {
        throw throwNoSuchField(f);
    }

    @Override
    protected void setIntImpl(Schema.Field f, int value) throws TupleException {
        throw throwNoSuchField(f);
    }

    @Override
    protected void setLongImpl(Schema.Field f, long value) throws TupleException {
        throw throwNoSuchField(f);
    }

    @Override
    protected void setBlobBufferImpl(Schema.Field f, ByteArrayView value) throws TupleException {
        throw throwNoSuchField(f);
    }

    @Override
    protected void setTimestampImpl(Schema.Field f, Timestamp value) throws TupleException {
        throw throwNoSuchField(f);
    }

    @Override
    protected void setTimestampImpl(Schema.Field f, long value) throws TupleException {
        throw throwNoSuchField(f);
    }

    @Override
    protected void setTupleImpl(Schema.Field f, Tuple value) throws TupleException {
        throw throwNoSuchField(f);
    }

    @Override
    protected void setListImpl(Schema.Field f, List<?> value) throws TupleException {
        throw throwNoSuchField(f);
    }

    @Override
    protected void setFunctionImpl(Schema.Field f, Function value) throws TupleException {
        throw throwNoSuchField(f);
    }

    @Override
    protected void setCaptureImpl(Schema.Field f, Tuple value) throws TupleException {
        throw throwNoSuchField(f);
    }
}

/*
 * Presents a read-only tuple whose fields are each read from the field of the same name in one of
 * several part tuples. The constructor decides once, for each field, which part supplies it and
 * which field of that part's schema to read. reset then installs the current part tuples. Each get
 * hook looks up that part and field by the requested field's index and calls the part's public
 * getter. Every set hook, as well as clear, setTupleId and hammerSchema, throws. Serialization and
 * size queries are answered from a writable TupleRep copy built on each call.
 */
package com.melnodor.sb;

import com.melnodor.sb.util.Msg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * A read-only tuple whose fields are read from the fields of the same name of several part
 * tuples, for example an input tuple and a tuple of computed fields. A field is taken from the
 * first part schema that has it. The parts are given with {@link #reset(Tuple[])} and can be
 * replaced for each new set of inputs without making a new view.
 */
public class ReadOnlyCompositeTuple extends Tuple {

    private static final long serialVersionUID = 1L;

    /**
     * For each field index of this schema, the position in the parts array of the tuple that
     * supplies the field; filled in once by the constructor and read by part().
     */
    private final int[] partIndex;
    /**
     * For each field index, the field object of the supplying part schema, so reads use the part's
     * own field (its index and layout) rather than this schema's.
     */
    private final Schema.Field[] partFields;
    /**
     * Stays null until the first reset, so reset must be called before any field is read.
     */
    private Tuple[] parts;

    /**
     * @throws IllegalArgumentException if a field of the schema is in none of the part schemas
     */
    public ReadOnlyCompositeTuple(Schema schema, Schema[] partSchemas) {
        super(schema);
        int n = schema.getFieldCount();
        partIndex = new int[n];
        partFields = new Schema.Field[n];
        for (int i = 0; i < n; i++) {
            String name = schema.getField(i).getName();
            // -1 means no supplier found yet, and the loop condition stops at the first part
            // schema that has the name, so earlier parts win. Example: fields (a, b) with part
            // schemas [(a, x), (b, a)] give partIndex [0, 1]; a is read from part 0 even though
            // part 1 also has an a.
            partIndex[i] = -1;
            for (int p = 0; p < partSchemas.length && partIndex[i] < 0; p++) {
                int idx = partSchemas[p].getFieldIndex(name);
                if (idx != Schema.NO_SUCH_FIELD) {
                    partIndex[i] = p;
                    partFields[i] = partSchemas[p].getField(idx);
                }
            }
            // Checked after the scan, so a field that no part supplies is reported by name when
            // the view is built, not later during a read.
            if (partIndex[i] < 0) {
                throw new IllegalArgumentException(Msg.format("Field {0} is in none of the part schemas", name));
            }
        }
    }

    /**
     * Sets the part tuples, in the order of the part schemas given to the constructor.
     */
    public void reset(Tuple[] parts) {
        // The array is cloned, so later changes to the caller's array do not swap parts under this
        // view; the tuples themselves are shared. Their order must match the partSchemas given to
        // the constructor, since partIndex holds positions in that array.
        this.parts = parts.clone();
    }

    private Tuple part(Schema.Field f) {
        // f must be a field of this tuple's schema, because its index selects the entries built in
        // the constructor.
        return parts[partIndex[f.getIndex()]];
    }

    private Schema.Field pf(Schema.Field f) {
        return partFields[f.getIndex()];
    }

    private static UnsupportedOperationException readOnly() {
        return new UnsupportedOperationException("attempting to modify a read-only tuple");
    }

    @Override
    protected boolean isNullImpl(Schema.Field f) {
        // Every read hook follows this pattern: find the supplying part, then call that part's
        // public getter with the part's own field, so null and type handling are the part tuple's.
        return part(f).isNull(pf(f));
    }

    @Override
    protected byte[] getStringBytesImpl(Schema.Field f) throws TupleException {
        return part(f).getStringBytes(pf(f));
    }

    @Override
    protected long getStringOffLenForCodeGenImpl(Schema.Field f) throws TupleException {
        return part(f).getStringOffLenForCodeGen(pf(f));
    }

    @Override
    protected byte[] getStringBytesForCodeGenImpl(Schema.Field f) throws TupleException {
        return part(f).getStringBytesForCodeGen(pf(f));
    }

    @Override
    protected ByteArrayView getStringBufferImpl(Schema.Field f) throws TupleException {
        return part(f).getStringBuffer(pf(f));
    }

    @Override
    protected boolean getBooleanImpl(Schema.Field f) throws TupleException {
        return part(f).getBoolean(pf(f));
    }

    @Override
    protected byte getBooleanAsByteImpl(Schema.Field f) throws TupleException {
        return part(f).getBooleanAsByte(pf(f));
    }

    @Override
    protected double getDoubleImpl(Schema.Field f) throws TupleException {
        return part(f).getDouble(pf(f));
    }

    @Override
    protected int getIntImpl(Schema.Field f) throws TupleException {
        return part(f).getInt(pf(f));
    }

    @Override
    protected long getLongImpl(Schema.Field f) throws TupleException {
        return part(f).getLong(pf(f));
    }

    @Override
    protected String getStringImpl(Schema.Field f) throws TupleException {
        return part(f).getString(pf(f));
    }

    @Override
    protected Timestamp getTimestampImpl(Schema.Field f) throws TupleException {
        return part(f).getTimestamp(pf(f));
    }

    @Override
    protected long getTimestampAsLongImpl(Schema.Field f) throws TupleException {
        return part(f).getTimestampAsLong(pf(f));
    }

    @Override
    protected ByteArrayView getBlobBufferImpl(Schema.Field f) throws TupleException {
        return part(f).getBlobBuffer(pf(f));
    }

    @Override
    protected Tuple getTupleImpl(Schema.Field f) throws TupleException {
        return part(f).getTuple(pf(f));
    }

    @Override
    protected List<?> getListImpl(Schema.Field f) throws TupleException {
        return part(f).getList(pf(f));
    }

    @Override
    protected Function getFunctionImpl(Schema.Field f) throws TupleException {
        return part(f).getFunction(pf(f));
    }

    @Override
    protected Tuple getCaptureImpl(Schema.Field f) throws TupleException {
        return part(f).getCapture(pf(f));
    }

    @Override
    protected int setStringBytesImpl(Schema.Field f, byte[] value, boolean dontTruncate) {
        // All mutators, and also setTupleId, clear and hammerSchema below, throw, so this view
        // never changes the parts it reads.
        throw readOnly();
    }

    @Override
    protected void setStringBytesImpl(Schema.Field f, byte[] value, long offLen) {
        throw readOnly();
    }

    @Override
    protected int setStringBufferImpl(Schema.Field f, ByteArrayView value, boolean dontTruncate) {
        throw readOnly();
    }

    @Override
    protected void setBooleanImpl(Schema.Field f, boolean value) {
        throw readOnly();
    }

    @Override
    protected void setDoubleImpl(Schema.Field f, double value) {
        throw readOnly();
    }

    @Override
    protected void setIntImpl(Schema.Field f, int value) {
        throw readOnly();
    }

    @Override
    protected void setBlobBufferImpl(Schema.Field f, ByteArrayView value) {
        throw readOnly();
    }

    @Override
    protected void setLongImpl(Schema.Field f, long value) {
        throw readOnly();
    }

    @Override
    protected int setStringImpl(Schema.Field f, String value, boolean dontTruncate) {
        throw readOnly();
    }

    @Override
    protected void setTimestampImpl(Schema.Field f, Timestamp value) {
        throw readOnly();
    }

    @Override
    protected void setTimestampImpl(Schema.Field f, long value) {
        throw readOnly();
    }

    @Override
    protected void setTupleImpl(Schema.Field f, Tuple value) {
        throw readOnly();
    }

    @Override
    protected void setListImpl(Schema.Field f, List<?> value) {
        throw readOnly();
    }

    @Override
    protected void setFunctionImpl(Schema.Field f, Function value) {
        throw readOnly();
    }

    @Override
    protected void setCaptureImpl(Schema.Field f, Tuple value) {
        throw readOnly();
    }

    @Override
    protected void setNullImpl(Schema.Field f) {
        throw readOnly();
    }

    @Override
    public void setTupleId(int id) {
        throw readOnly();
    }

    @Override
    public void clear() {
        throw readOnly();
    }

    @Override
    public void hammerSchema(Schema schema) {
        throw readOnly();
    }

    /** The tuple id of the first part. */
    @Override
    public int getTupleId() throws TupleException {
        // Only the first part is consulted, so with several parts the ids of the others are
        // ignored; getByteOrder likewise uses only the first part.
        return parts[0].getTupleId();
    }

    @Override
    public void verify() throws TupleException {
        // Verifies the parts in order; the first failing part's TupleException propagates and the
        // rest are not checked.
        for (Tuple t : parts) {
            t.verify();
        }
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public ByteOrder getByteOrder() {
        return parts[0].getByteOrder();
    }

    /** A writable copy; also the form in which this tuple is serialized. */
    @Override
    public Tuple createWritableTuple() {
        // The copy is built from this view, so it holds the combined field values under this
        // schema, detached from later resets.
        return new TupleRep(this);
    }

    @Override
    public int serialize(byte[] dest, int offset) {
        // This method and the three below each build a fresh copy on every call, so their results
        // reflect the parts at the time of the call.
        Tuple copy = createWritableTuple();
        return copy.serialize(dest, offset);
    }

    @Override
    public ByteBuffer toByteBuffer() {
        return createWritableTuple().toByteBuffer();
    }

    @Override
    public int getSizeUpperBound() {
        return createWritableTuple().getSizeUpperBound();
    }

    @Override
    public int getTupleLength() {
        return createWritableTuple().getTupleLength();
    }
}

/*
 * Holds one writable tuple in memory and turns it into a byte form. A per-schema layout sends each
 * field's value to one store: a bit in a null mask, bytes in a fixed-size buffer, a byte view for
 * variable-length values, a nested TupleRep, or a list or function object. List and function
 * objects get their packed bytes on first use. Setters of a non-null value check the field type,
 * set the field's null-mask bit and write the store, and most getters check type and null bit
 * before reading. serialize, getTupleLength and getSizeUpperBound walk the same stores, and
 * toByteBuffer sizes its buffer with getSizeUpperBound before calling serialize.
 */
package com.melnodor.sb;

import com.melnodor.sb.internal.DataListFactory;
import com.melnodor.sb.util.BitOps;
import com.melnodor.sb.util.ByteArrayUtils;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

public class TupleRep extends Tuple {

    /**
     * Written only through setTupleId and kept apart from the null mask; serialize writes it as
     * the first four bytes.
     */
    private int tupleId;
    /**
     * One bit per field index: a set bit means the field holds a value and a clear bit means null.
     */
    private final byte[] nullMask;
    /**
     * Bytes sit at the TupleLayout offsets and are read and written through bau, so multi-byte
     * values follow its byte order.
     */
    private final byte[] data; // fixed-length data items
    /**
     * Fixes the byte order of every multi-byte value in data and in serialized output;
     * getByteOrder reports it.
     */
    private final ByteArrayUtils bau;
    private final ByteArrayView[] varData; // variable-length data items, null when the field is null
    /**
     * Values of tuple and capture fields, each a TupleRep copy made by the setters.
     */
    private final TupleRep[] nestedTuples;
    /**
     * List and function values, with their packed bytes, which are made when first needed;
     * null when the field is null.
     */
    private final Object[] objectData;
    /**
     * Cache of the packed form of each objectData entry, same index. The list and function setters
     * and setNullImpl reset an entry to null, so the next getPackedObject packs it again.
     */
    private final byte[][] packedObjectData;

    /**
     * Byte kept for a boolean field. Setters write only the false and true values; BOOL_NULL_VALUE
     * is only returned by getBooleanAsByteImpl for a null field.
     */
    public static final byte BOOL_FALSE_VALUE = 0;
    public static final byte BOOL_TRUE_VALUE = 1;
    public static final byte BOOL_NULL_VALUE = 2;

    /**
     * Shared with every other TupleRep of the same schema, since the constructor caches it on the
     * schema.
     */
    private final TupleLayout tupleLayout;

    /**
     * Each field gets exactly one non-negative slot: a nested-tuple index (tuple and capture
     * fields), an object index (list and function fields), a fixed-data byte offset, or a
     * var-data index. The others stay -1, and setNullImpl uses that to tell the kinds apart. Fixed offsets are packed in field order with no alignment. For example, if
     * field sizes are 4, variable and 8, the offsets are 0, -1 and 4, and the fixed buffer is 12
     * bytes.
     */
    private static class TupleLayout implements Schema.TupleClassInfo {

        private final int fixedDataBufferLength;
        private final int numVarDataFields;
        private final int numNestedTupleFields;
        private final int numObjectFields;
        private final int[] fixedDataOffsets;
        private final int[] varDataIndices;
        private final int[] nestedTupleIndices;
        private final int[] objectIndices;

        /**
         * A field's kind is decided in this order: tuple or capture, then list or function, then a
         * positive size for fixed-length. Anything else is variable-length, so the size of tuple,
         * capture, list and function types is never used.
         */
        TupleLayout(Schema schema) {
            Schema.Field[] fields = schema.getFields();

            fixedDataOffsets = new int[fields.length];
            varDataIndices = new int[fields.length];
            nestedTupleIndices = new int[fields.length];
            objectIndices = new int[fields.length];

            int curVarDataIdx = 0;
            int curNestedTupleIdx = 0;
            int curObjectIdx = 0;
            int curOffset = 0;

            for (int i = 0; i < fields.length; ++i) {
                fixedDataOffsets[i] = -1;
                varDataIndices[i] = -1;
                nestedTupleIndices[i] = -1;
                objectIndices[i] = -1;

                Schema.Field field = fields[i];
                int size = field.getDataType().getSize();

                if (field.getDataType() == DataType.TUPLE || field.getDataType() == DataType.CAPTURE) {
                    // it's a nested tuple
                    nestedTupleIndices[i] = curNestedTupleIdx++;

                } else if (field.getDataType() == DataType.LIST || field.getDataType() == DataType.FUNCTION) {
                    objectIndices[i] = curObjectIdx++;

                } else if (size > 0) {
                    // it's fixed-length
                    fixedDataOffsets[i] = curOffset;
                    curOffset += size;

                } else {
                    // it's variable-length
                    varDataIndices[i] = curVarDataIdx++;
                }
            }

            fixedDataBufferLength = curOffset;
            numVarDataFields = curVarDataIdx;
            numNestedTupleFields = curNestedTupleIdx;
            numObjectFields = curObjectIdx;
        }

        public int getNumObjectFields() {
            return numObjectFields;
        }

        /**
         * These lookups index by field.getIndex(), so the field must belong to the schema the
         * layout was built from.
         */
        public int getObjectIndex(Schema.Field field) {
            return objectIndices[field.getIndex()];
        }

        public int getNumVarDataFields() {
            return numVarDataFields;
        }

        public int getFixedDataBufferLength() {
            return fixedDataBufferLength;
        }

        public int getVarDataIndex(Schema.Field field) {
            return varDataIndices[field.getIndex()];
        }

        public int getFixedDataOffset(Schema.Field field) {
            return fixedDataOffsets[field.getIndex()];
        }

        public int getNumNestedTupleFields() {
            return numNestedTupleFields;
        }

        public int getNestedTupleIndex(Schema.Field field) {
            return nestedTupleIndices[field.getIndex()];
        }
    }

    /**
     * Copies the given tuple and keeps its byte order.
     */
    protected TupleRep(Tuple tuple) {
        this(tuple, ByteArrayUtils.get(tuple.getByteOrder()));
    }

    /**
     * Copies the tuple into a new TupleRep of the given byte order.
     */
    TupleRep(Tuple tuple, ByteArrayUtils bau) {
        this(tuple.getSchema(), bau);

        // copy in data from the passed tuple
        try {
            // A TupleException from any field is wrapped in an unchecked RuntimeException, so
            // construction either copies every field or fails.
            for (Schema.Field field: tuple.getSchema().getFields()) {
                setField(field, tuple.getField(field));
            }
        } catch (TupleException e) {
            throw new RuntimeException(e);
        }
    }

    protected TupleRep(Schema schema, ByteOrder byteOrder) {
      this(schema, ByteArrayUtils.get(byteOrder));
    }

    protected TupleRep(Schema schema, ByteArrayUtils bau) {
        super(schema);

        // The layout is stored on the schema under TupleRep.class, so it is built on first use and
        // then reused by later tuples of that schema.
        TupleLayout tupleLayout = (TupleLayout) schema.getTupleClassInfo(TupleRep.class);
        if (tupleLayout == null) {
            tupleLayout = new TupleLayout(schema);
            schema.setTupleClassInfo(TupleRep.class, tupleLayout);
        }

        this.tupleLayout = tupleLayout;
        // The null mask starts with all bits clear and the stores start empty, so each field reads
        // as null until set.
        nullMask = new byte[schema.getNullMaskSize()];
        data = new byte[tupleLayout.getFixedDataBufferLength()];
        varData = new ByteArrayView[tupleLayout.getNumVarDataFields()];
        nestedTuples = new TupleRep[tupleLayout.getNumNestedTupleFields()];
        objectData = new Object[tupleLayout.getNumObjectFields()];
        packedObjectData = new byte[objectData.length][];
        this.bau = bau;
    }

    /**
     * Takes the given arrays without copying them; clone is its caller and passes new arrays.
     */
    private TupleRep(Schema schema, ByteArrayUtils bau, byte[] nullMask, byte[] data, ByteArrayView[] varData, TupleRep[] nestedTuples,
            Object[] objectData, byte[][] packedObjectData, TupleLayout tupleLayout) {
        super(schema);
        this.tupleLayout = tupleLayout;
        this.bau = bau;
        this.nullMask = nullMask;
        this.data = data;
        this.varData = varData;
        this.nestedTuples = nestedTuples;
        this.objectData = objectData;
        this.packedObjectData = packedObjectData;
    }

    /**
     * Var views and nested tuples are copied deeply, and the null mask and fixed data are copied
     * by array clone. objectData and packedObjectData get new arrays, but their list, function and
     * packed-byte entries are shared with this tuple. The setters replace entries rather than
     * change them, so a later set on either tuple is not seen by the other. The private
     * constructor is not given the tupleId, so the clone's id starts at 0.
     */
    @Override
    public TupleRep clone()
            throws CloneNotSupportedException {
        ByteArrayView[] clonedViews = varData.clone();
        for (int i = 0; i < clonedViews.length; i++) {
            if (clonedViews[i] != null) {
                clonedViews[i] = clonedViews[i].copy();
            }
        }
        TupleRep[] clonedNestedTuples = nestedTuples.clone();
        for (int i = 0; i < clonedNestedTuples.length; i++) {
            if (clonedNestedTuples[i] != null) {
                clonedNestedTuples[i] = clonedNestedTuples[i].clone();
            }
        }
        return new TupleRep(schema,
                bau,
                nullMask.clone(),
                data.clone(),
                clonedViews,
                clonedNestedTuples,
                objectData.clone(),
                packedObjectData.clone(),
                tupleLayout);
    }

    /**
     * A clear bit means null, so a field never set on a new tuple reads as null.
     */
    @Override
    public boolean isNullImpl(Schema.Field field) {
        if (BitOps.getBit(nullMask, field.getIndex()) == 0) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public void setNullImpl(Schema.Field field) {
        // For a fixed-length field only the bit changes; its old bytes stay in data, but the
        // checked getters refuse them while the bit is clear.
        BitOps.unsetBit(nullMask, field.getIndex());
        int idx = 0;

        idx = tupleLayout.getNestedTupleIndex(field);
        if (idx >= 0) {
            nestedTuples[idx] = null;
            return;
        }

        idx = tupleLayout.getObjectIndex(field);
        if (idx >= 0) {
            objectData[idx] = null;
            packedObjectData[idx] = null;
            return;
        }

        idx = tupleLayout.getVarDataIndex(field);
        if (idx >= 0) {
            varData[idx] = null;
        }
    }

    /**
     * Used by getters; throws TupleException for a wrong type first, then NullValueException for a
     * clear bit.
     */
    private void checkTypeAndNonNull(Schema.Field field, DataType type) throws TupleException {
        if (field.getDataType() != type) {
            throw new TupleException(field.getName() + " Expecting type: " + type + " got type: " + field.getDataType());
        }
        if (BitOps.getBit(nullMask, field.getIndex()) == 0) {
            throw new NullValueException("Encountered a null value in field \"" + field.getName() + "\"");
        }
    }

    /**
     * Used by setters once their value is ready; after it returns, the field counts as holding a
     * value.
     */
    private void checkTypeAndUnsetNull(Schema.Field field, DataType type) throws TupleException {
        if (field.getDataType() != type) {
            throw new TupleException(field.getName() + " Expecting type: " + type + " got type: " + field.getDataType());
        }
        BitOps.setBit(nullMask, field.getIndex());
    }

    /**
     * Fixed-length bytes in data and the tuple id are left in place; with every null bit clear,
     * the checked getters treat those bytes as absent.
     */
    @Override
    public void clear() {
        Arrays.fill(nullMask, (byte) 0);
        Arrays.fill(varData, null);
        Arrays.fill(nestedTuples, null);
        Arrays.fill(objectData, null);
        Arrays.fill(packedObjectData, null);
    }

    @Override
    public void verify() throws TupleException {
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
    public byte[] getStringBytesImpl(Schema.Field field) throws TupleException {
        checkTypeAndNonNull(field, DataType.STRING);
        // Returns a new copy the caller may change; getStringBufferImpl returns the stored view
        // itself.
        return varData[tupleLayout.getVarDataIndex(field)].copyBytes();
    }

    @Override
    public ByteArrayView getStringBufferImpl(Schema.Field field) throws TupleException {
        checkTypeAndNonNull(field, DataType.STRING);
        return varData[tupleLayout.getVarDataIndex(field)];
    }

    /**
     * Skips the type and null checks and returns the whole backing array. The caller finds the
     * string in it with the offset and length from getStringOffLenForCodeGenImpl.
     */
    @Override
    public byte[] getStringBytesForCodeGenImpl(Schema.Field field) throws TupleException {
        return varData[tupleLayout.getVarDataIndex(field)].array();
    }

    @Override
    public long getStringOffLenForCodeGenImpl(Schema.Field field) throws TupleException {
        // Packs the stored view's offset and length into one long with BitOps.makeOffLen;
        // setStringBytesImpl with an offLen splits it again with offsetFromOffLen and
        // lengthFromOffLen.
        return BitOps.makeOffLen(varData[tupleLayout.getVarDataIndex(field)]);
    }

    @Override
    public ByteArrayView getBlobBufferImpl(Schema.Field field) throws TupleException {
        checkTypeAndNonNull(field, DataType.BLOB);
        return varData[tupleLayout.getVarDataIndex(field)];
    }

    @Override
    public boolean getBooleanImpl(Schema.Field field) throws TupleException {
        checkTypeAndNonNull(field, DataType.BOOL);
        // Any stored byte other than BOOL_TRUE_VALUE reads as false.
        return data[tupleLayout.getFixedDataOffset(field)] == BOOL_TRUE_VALUE;
    }

    @Override
    public byte getBooleanAsByteImpl(Schema.Field field) throws NullValueException, TupleException {
        // Only the type is checked, so a null field yields BOOL_NULL_VALUE instead of throwing.
        if (field.getDataType() != DataType.BOOL) {
            throw new TupleException(field.getName() + " Expecting type Boolean got type: " + field.getDataType());
        }
        return isNullImpl(field) ? BOOL_NULL_VALUE : data[tupleLayout.getFixedDataOffset(field)];
    }

    @Override
    public double getDoubleImpl(Schema.Field field) throws TupleException {
        checkTypeAndNonNull(field, DataType.DOUBLE);
        return bau.getDouble(data, tupleLayout.getFixedDataOffset(field));
    }

    @Override
    public int getIntImpl(Schema.Field field) throws TupleException {
        checkTypeAndNonNull(field, DataType.INT);
        // Like the other fixed-length getters, reads at the field's offset in data through bau.
        return bau.getInt(data, tupleLayout.getFixedDataOffset(field));
    }

    @Override
    public long getLongImpl(Schema.Field field) throws TupleException {
        checkTypeAndNonNull(field, DataType.LONG);
        return bau.getLong(data, tupleLayout.getFixedDataOffset(field));
    }

    @Override
    public String getStringImpl(Schema.Field field) throws TupleException {
        // Goes through getStringBufferImpl, so its type and null checks run before
        // Util.bytesToString decodes the bytes.
        ByteArrayView ain = getStringBufferImpl(field);
        return Util.bytesToString(ain.array(), ain.offset(), ain.length());
    }

    @Override
    public Timestamp getTimestampImpl(Schema.Field field) throws TupleException {
        checkTypeAndNonNull(field, DataType.TIMESTAMP);
        long val = bau.getLong(data, tupleLayout.getFixedDataOffset(field));
        // The low bit of the stored long is passed apart from the rest, which is shifted right by
        // one. For example, a stored 2001 gives 1 and 1000.
        return Timestamp.msecs(val & 1L, val >> 1);
    }

    @Override
    public long getTimestampAsLongImpl(Schema.Field field) throws TupleException {
        if (field.getDataType() != DataType.TIMESTAMP) {
            throw new TupleException(field.getName() + " Expecting type: " + DataType.TIMESTAMP + " got type: " + field.getDataType());
        }
        final int idx = field.getIndex();
        // a null timestamp is reported as the marker value -9223372036854775807
        return BitOps.getBit(nullMask, idx) != 0 ?
                bau.getLong(data, tupleLayout.getFixedDataOffset(field)) :
                -9223372036854775807L;
    }

    @Override
    public Tuple getTupleImpl(Schema.Field field) throws TupleException {
        checkTypeAndNonNull(field, DataType.TUPLE);
        // Returns the stored nested TupleRep itself, so changes made through it change this tuple.
        return nestedTuples[tupleLayout.getNestedTupleIndex(field)];
    }

    @Override
    public int setStringImpl(Schema.Field field, String value, boolean truncate) throws TupleException {
    	// A negative field size means no limit, and the size test runs before the type check. With
    	// a limit of 5 and a 7-byte value, truncate makes the view cover bytes 0 to 4 and returns
    	// 1; without truncate sizeException is thrown. A null value clears the field and returns
    	// 0.
    	if (value != null) {
			final byte[] bytes = Util.stringToBytes(value);
    		final int fieldSizeLimit = field.getSize();
    		if (fieldSizeLimit >= 0 && bytes.length > fieldSizeLimit) {
    			if (truncate) {
    				checkTypeAndUnsetNull(field, DataType.STRING);
    				varData[tupleLayout.getVarDataIndex(field)] = ByteArrayView.makeView(bytes, 0, fieldSizeLimit); // We truncate so we don't copy.
    				return 1;
    			} else {
    				throw sizeException(field, bytes.length, fieldSizeLimit);
    			}
	    	} else {
		        checkTypeAndUnsetNull(field, DataType.STRING);
	    		// The bytes come new from Util.stringToBytes, so the view wraps them without a
	    		// copy.
	    		varData[tupleLayout.getVarDataIndex(field)] = ByteArrayView.makeView(bytes);
	    		return 0;
    		}
	    } else {
        	setNullImpl(field);
	    	return 0;
    	}
    }

	@Override
    public int setStringBytesImpl(Schema.Field field, byte[] value, boolean truncate)
  		throws TupleException
    {
        // A null value passes length 0 and reaches setStringBytes, which clears the field before
        // any range check.
        return setStringBytes(field, value, 0, value == null ? 0 : value.length, truncate);
    }

    @Override
    public void setStringBytesImpl(Schema.Field field, byte value[], long offLen)
        throws TupleException
    {
        // Always passes truncate as false, so a value over the field's size limit throws.
        setStringBytes(field, value,
                BitOps.offsetFromOffLen(offLen), BitOps.lengthFromOffLen(offLen),
                false);
    }

    private int setStringBytes(Schema.Field field, byte value[], int offset, int length, boolean truncate)
        throws TupleException
    {
        final byte[] bytes;
        int setMask = 0;

        if (value == null) {
            setNullImpl(field);
            return setMask;
        }

        // With a 6-byte array, offset 2 and length 5 reach 7 and fail here with
        // IllegalArgumentException.
        if (offset < 0 || length < 0 || offset + length > value.length) {
            String errMsg = Msg.format("Trying to set an out of bounds range (offset = {0}, length = {1}, actual size = {2})",
                                       offset, length, value.length);
            throw new IllegalArgumentException(errMsg);
        }

        final int fieldSizeLimit = field.getSize();
        bytes = value;

        if (fieldSizeLimit >= 0 && length > fieldSizeLimit) {
            if (truncate) {
                // Truncation keeps the start offset and shortens the length, and setMask reports
                // the cut as 1.
                length = fieldSizeLimit;
                setMask = 1;
            } else {
                throw sizeException(field, length, fieldSizeLimit);
            }
        }

        checkTypeAndUnsetNull(field, DataType.STRING);
        // The view is copied, so later changes to the caller's array do not reach this tuple.
        varData[tupleLayout.getVarDataIndex(field)] = ByteArrayView.makeView(bytes, offset, length).copy();
        return setMask;
    }

	/**
	 * Builds the exception but does not throw it; the callers throw it. An unnamed schema shows as
	 * an empty name before the dot.
	 */
	private TupleException sizeException(Schema.Field field, int len, int fieldSizeLimit)
	    throws TupleException
	{
		return new TupleException(Msg.format("{0}.{1}: Size of data ({2}) is larger than the maximum size of the string field ({3})",
                                             schema.getName() == null ? "" : schema.getName(),
                                             field.getName(), len, fieldSizeLimit));
	}

    @Override
    public void setBooleanImpl(Schema.Field field, boolean value) throws TupleException {
        checkTypeAndUnsetNull(field, DataType.BOOL);
        // Stores only BOOL_TRUE_VALUE or BOOL_FALSE_VALUE.
        data[tupleLayout.getFixedDataOffset(field)] = value ? BOOL_TRUE_VALUE : BOOL_FALSE_VALUE;
    }

    @Override
    public void setDoubleImpl(Schema.Field field, double value) throws TupleException {
        checkTypeAndUnsetNull(field, DataType.DOUBLE);
        bau.putDouble(data, tupleLayout.getFixedDataOffset(field), value);
    }

    @Override
    public void setIntImpl(Schema.Field field, int value) throws TupleException {
        checkTypeAndUnsetNull(field, DataType.INT);
        bau.putInt(data, tupleLayout.getFixedDataOffset(field), value);
    }

    @Override
    public void setBlobBufferImpl(Schema.Field field, ByteArrayView value) throws TupleException {
        if (value != null) {
            checkTypeAndUnsetNull(field, DataType.BLOB);
            // Blobs are copied and, unlike strings, are not checked against a size limit.
            varData[tupleLayout.getVarDataIndex(field)] = value.copy();
        } else {
            setNullImpl(field);
        }
    }

    @Override
    public int setStringBufferImpl(Schema.Field field, ByteArrayView value, boolean truncate) throws TupleException {
        if (value != null) {
            // Here the type check and null bit come before the size test. Over the limit with
            // truncate, the first fieldSizeLimit bytes from the view's offset are copied into a
            // new array and 1 is returned.
            checkTypeAndUnsetNull(field, DataType.STRING);
            final int fieldSizeLimit = field.getSize();
            if (fieldSizeLimit >= 0 && value.length() > fieldSizeLimit) {
                if (truncate) {
                    varData[tupleLayout.getVarDataIndex(field)] =
                            ByteArrayView.makeView(value.copyBytes(value.offset(), fieldSizeLimit));
                    return 1;
                } else {
                    throw sizeException(field, value.length(), fieldSizeLimit);
                }
            }
            varData[tupleLayout.getVarDataIndex(field)] = value.copy();
            return 0;
        } else {
            setNullImpl(field);
            return 0;
        }
    }

    @Override
    public void setLongImpl(Schema.Field field, long value) throws TupleException {
        checkTypeAndUnsetNull(field, DataType.LONG);
        bau.putLong(data, tupleLayout.getFixedDataOffset(field), value);
    }

    @Override
    public void setTimestampImpl(Schema.Field field, Timestamp value) throws TupleException {
        if (value != null) {
            checkTypeAndUnsetNull(field, DataType.TIMESTAMP);
            // Stores value.getValue() as the raw long that getTimestampImpl later splits.
            bau.putLong(data, tupleLayout.getFixedDataOffset(field), value.getValue());
        } else {
            setNullImpl(field);
        }
    }

    @Override
    public void setTimestampImpl(Schema.Field field, long value) throws TupleException {
        checkTypeAndUnsetNull(field, DataType.TIMESTAMP);
        // Stores the long as given, with no conversion, so it must already be in the stored form.
        bau.putLong(data, tupleLayout.getFixedDataOffset(field), value);
    }

    @Override
    public void setTupleImpl(Schema.Field field, Tuple value) throws TupleException {
        if (value == null) {
            setNullImpl(field);
        } else {
            checkTypeAndUnsetNull(field, DataType.TUPLE);
            // The value is copied field by field into a new TupleRep of this tuple's byte order,
            // so later changes to the passed tuple are not seen here.
            nestedTuples[tupleLayout.getNestedTupleIndex(field)] = new TupleRep(value, bau);
        }
    }

    @Override
    public Tuple getCaptureImpl(Schema.Field field) throws TupleException {
        checkTypeAndNonNull(field, DataType.CAPTURE);
        return nestedTuples[tupleLayout.getNestedTupleIndex(field)];
    }

    @Override
    public void setCaptureImpl(Schema.Field field, Tuple value) throws TupleException {
        if (value == null) {
            setNullImpl(field);
        } else {
            checkTypeAndUnsetNull(field, DataType.CAPTURE);
            // Copies the value into a new TupleRep, as setTupleImpl does.
            nestedTuples[tupleLayout.getNestedTupleIndex(field)] = new TupleRep(value, bau);
        }
    }

    @Override
    public List<?> getListImpl(Schema.Field field) throws TupleException {
        checkTypeAndNonNull(field, DataType.LIST);
        // Returns the list built by DataListFactory, not the one passed to setListImpl.
        return (List<?>) objectData[tupleLayout.getObjectIndex(field)];
    }

    @Override
    public void setListImpl(Schema.Field field, List<?> value) throws TupleException {
        // The type is checked before conversion, and the null bit is set only after
        // DataListFactory succeeds. A rejected list therefore leaves the field's earlier value and
        // null state as they were. An IllegalArgumentException becomes a TupleException prefixed
        // with the field name.
        if (value == null) {
            setNullImpl(field);
            return;
        }
        if (field.getDataType() != DataType.LIST) {
            throw new TupleException(field.getName() + " Expecting type: " + DataType.LIST + " got type: " + field.getDataType());
        }
        final List<?> list;
        try {
            // the elements are checked against, and numbers converted to, the element type
            list = DataListFactory.create(field.getElementType(), value);
        } catch (IllegalArgumentException e) {
            throw new TupleException(Msg.format("{0}: {1}", field.getName(), e.getMessage()), e);
        }
        checkTypeAndUnsetNull(field, DataType.LIST);
        int idx = tupleLayout.getObjectIndex(field);
        objectData[idx] = list;
        // Drops the packed bytes of the earlier value so getPackedObject packs the new list.
        packedObjectData[idx] = null;
    }

    @Override
    public Function getFunctionImpl(Schema.Field field) throws TupleException {
        checkTypeAndNonNull(field, DataType.FUNCTION);
        return (Function) objectData[tupleLayout.getObjectIndex(field)];
    }

    @Override
    public void setFunctionImpl(Schema.Field field, Function value) throws TupleException {
        if (value == null) {
            setNullImpl(field);
            return;
        }
        checkTypeAndUnsetNull(field, DataType.FUNCTION);
        int idx = tupleLayout.getObjectIndex(field);
        objectData[idx] = value;
        // Drops the cached packed form, as setListImpl does.
        packedObjectData[idx] = null;
    }

    /**
     * The packed bytes of a non-null list or function field, made on first use.
     */
    private byte[] getPackedObject(Schema.Field field) {
        // The entry in objectData must be non-null, and each caller checks this first. The value
        // is packed with TupleValueCodec in this tuple's byte order and stored, so later calls
        // reuse it until a setter or setNullImpl clears it.
        int idx = tupleLayout.getObjectIndex(field);
        byte[] packed = packedObjectData[idx];
        if (packed == null) {
            packed = field.getDataType() == DataType.LIST
                    ? TupleValueCodec.packList(field.getElementType(), (List<?>) objectData[idx], bau)
                    : TupleValueCodec.packFunction((Function) objectData[idx], bau);
            packedObjectData[idx] = packed;
        }
        return packed;
    }


    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public int serialize(byte[] buf, int offset) {
        // An offset equal to buf.length is refused too, since at least the four id bytes follow.
        if (buf == null || offset < 0 || offset >= buf.length) {
            if (buf == null) {
                throw new IllegalArgumentException("can't serialize tuple: null buffer");
            } else {
                throw new ArrayIndexOutOfBoundsException("can't serialize tuple: buffer length " + buf.length
                        + ", offset " + offset);
            }
        }
        Schema schema = getSchema();
        ByteArrayUtils bau = this.bau;

        // serialize tuple ID
        bau.putInt(buf, offset, getTupleId());
        offset += 4;

        // serialize null mask
        System.arraycopy(nullMask, 0, buf, offset, nullMask.length);
        offset += nullMask.length;

        // serialize fields
        Schema.Field[] fields = schema.getFields();
        int[] fieldDataTypeSizes = schema.getFieldDataTypeSizes();
        for (int i = 0; i < fields.length; ++i) {
            if (BitOps.getBit(nullMask, i) != 0) {
                Schema.Field field = fields[i];
                int size = fieldDataTypeSizes[i];
                if (tupleLayout.getObjectIndex(field) >= 0) {
                    // a list or function, already in packed form
                    byte[] packed = getPackedObject(field);
                    System.arraycopy(packed, 0, buf, offset, packed.length);
                    offset += packed.length;
                } else if (tupleLayout.getNestedTupleIndex(field) >= 0) {
                    // it's a nested tuple
                    final int sizePos = offset;
                    offset += 4; // room for the nested tuple's length
                    final int nextOffset = offset;
                    offset = nestedTuples[tupleLayout.getNestedTupleIndex(field)].serialize(buf, offset);
                    final int count = offset - nextOffset;
                    // Example: with sizePos 96, the nested tuple is written from 100 and returns
                    // 140, so 40 is written at 96.
                    bau.putInt(buf, sizePos, count);
                } else if (size > 0) {
                    // it's fixed-length
                    System.arraycopy(data, tupleLayout.getFixedDataOffset(field), buf, offset, size);
                    offset += size;
                } else {
                    // it's variable-length
                    ByteArrayView view = varData[tupleLayout.getVarDataIndex(field)];
                    int len = view.length();
                    bau.putInt(buf, offset, len);
                    offset += 4;
                    System.arraycopy(view.array(), view.offset(), buf, offset, len);
                    // Moves past len rounded up by BitOps.roundToWord; the padding bytes are
                    // skipped, not written.
                    offset += BitOps.roundToWord(len);
                }
            }
        }
        return offset;
    }

    @Override
    public int getTupleLength() {
        // Adds up the parts serialize writes: 4 for the id, the mask, and each non-null field. The
        // loop order does not change the sum, and list and function fields may be packed and
        // cached on the way.
        int len = 0;
        Schema schema = getSchema();

        // for tuple id
        len += 4;

        // for null mask
        len += nullMask.length;

        // for fields
        Schema.Field[] fields = schema.getFields();
        for (int i = fields.length - 1; i >= 0; i--) {
            if (BitOps.testBit(nullMask, i) == true) {
                Schema.Field field = fields[i];
                int size = field.getDataType().getSize();
                if (tupleLayout.getObjectIndex(field) >= 0) {
                    len += getPackedObject(field).length;
                } else if (tupleLayout.getNestedTupleIndex(field) >= 0) {
                    // it's a nested tuple; add 4 for the length prefix that serialize writes
                    // ahead of each nested tuple.
                    len += nestedTuples[tupleLayout.getNestedTupleIndex(field)].getTupleLength() + 4;
                } else if (size > 0) {
                    // it's fixed-length
                    len += size;
                } else {
                    ByteArrayView v = varData[tupleLayout.getVarDataIndex(field)];
                    // Counts the 4-byte length prefix and the data together, rounded with
                    // BitOps.roundToWord.
                    int padding = BitOps.roundToWord(4 + v.length());
                    len += padding;
                }
            }
        }

        return len;
    }

    @Override
    public int getSizeUpperBound() {
        // Starts from the schema's header size and the whole fixed buffer, so fixed bytes of null
        // fields count too. It then adds each non-null var value with its prefix, rounded, 4 plus
        // the bound of each nested tuple, and the packed bytes of each non-null object.
        // toByteBuffer sizes its array with this sum.
        int len = getSchema().getHeaderSize() + nullMask.length + data.length;
        for (int i = varData.length - 1; i >= 0; i--) {
            ByteArrayView value = varData[i];
            if (value != null) {
                int padding = BitOps.roundToWord(4 + value.length());
                len += padding;
            }
        }
        for (int i = nestedTuples.length - 1; i >= 0; i--) {
            TupleRep nestedTuple = nestedTuples[i];
            if (nestedTuple != null) {
                len += 4;
                len += nestedTuple.getSizeUpperBound();
            }
        }
        for (Schema.Field field : getSchema().getFields()) {
            if (tupleLayout.getObjectIndex(field) >= 0 && objectData[tupleLayout.getObjectIndex(field)] != null) {
                len += getPackedObject(field).length;
            }
        }
        return len;
    }

    @Override
    public ByteBuffer toByteBuffer() {
        byte[] buf = new byte[getSizeUpperBound()];
        int length = serialize(buf, 0);
        // The array can be longer than the data, so the limit set next marks where the serialized
        // bytes end.
        ByteBuffer bb = ByteBuffer.wrap(buf).order(getByteOrder());
        bb.limit(length);
        return bb;
    }

    @Override
    public ByteOrder getByteOrder() {
        return bau.getByteOrder();
    }

    @Override
    public Tuple createWritableTuple() {
        // Copies this tuple field by field into a new TupleRep of the same byte order.
        return new TupleRep(this);
    }

    @Override
    public void hammerSchema(Schema newSchema) {
        // Only the schema reference changes; the layout, null mask and stores stay as built for
        // the old schema. Field indices and kinds in newSchema are therefore read against them.
        schema = newSchema;
    }
}

package com.melnodor.sb;

import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.util.BitOps;
import com.melnodor.sb.util.ByteArrayUtils;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * Tuple implementation that enforces immutability by throwing {@link UnsupportedOperationException}
 * as a response to attempts to modify the tuple
 */
public final class ReadOnlyTupleRep extends Tuple
{
    /**
     * data offset, which will be a header, schemaId, assigned tuple Id
     * or tuple padding bytes
     */
    private byte[]                  data;
    /**
     * Start of this tuple in data, header included; all value offsets are absolute indexes into
     * data, not relative to this.
     */
    private int                     offset;
    /**
     * Set by setBuffer; clone, serialize and toByteBuffer copy exactly this many bytes.
     */
    private int                     length;                       // derived

    private ByteArrayUtils          bau;
    /**
     * Absolute index of each field's value, or -1 when the field is null. Every getter treats a
     * negative entry as null.
     */
    private int[]               valueOffsets;
    /**
     * Filled only for non-null TUPLE fields; each entry reads the same data array in place.
     */
    private ReadOnlyTupleRep[]  nestedTuples;

    /**
     * Until setBuffer runs, data is null and every offset is 0, so no getter may be called before
     * it.
     */
    protected ReadOnlyTupleRep(Schema schema, ByteArrayUtils byteOrderedUtils)
    {
        super(schema);
        int nfields = schema.getFieldCount();
        this.valueOffsets = new int[nfields];
        this.nestedTuples = new ReadOnlyTupleRep[nfields];
        this.bau = byteOrderedUtils;
    }

    /**
     * Constructor.
     * @param schema the schema
     * @param endianness the endianness used for this tuple's values
     */
    @WarnPendingSB5("Compiler user only? Visible for testing only?")
    public ReadOnlyTupleRep(Schema schema, ByteOrder endianness)
    {
        this(schema, ByteArrayUtils.get(endianness));
    }

    /**
     * A tuple of the given schema read from the bytes at offset.
     */
    public ReadOnlyTupleRep(Schema schema, byte[] buf, int offset, ByteArrayUtils byteOrderedUtils)
    {
        this(schema, byteOrderedUtils);
        setBuffer(buf, offset);
    }

    public ReadOnlyTupleRep(Schema schema, byte[] buf, int offset, ByteOrder endianness)
    {
        this(schema, buf, offset, ByteArrayUtils.get(endianness));
    }

    /**
     * Makes this tuple read another tuple, of the given schema, from the bytes at offset, so that
     * one object can serve a series of tuples.
     * @return the length of data that compose the tuple
     */
    public int reset(Schema schema, byte[] buf, int offset, ByteArrayUtils byteOrderedUtils)
    {
        if (schema != getSchema())
        {
            this.schema = schema;
            this.valueOffsets = new int[schema.getFieldCount()];
            this.nestedTuples = new ReadOnlyTupleRep[schema.getFieldCount()];
        }
        this.bau = byteOrderedUtils;
        return setBuffer(buf, offset);
    }

    @Override
    public ReadOnlyTupleRep clone() throws CloneNotSupportedException
    {
        // Copies only this tuple's bytes, so the clone starts at offset 0 and no longer shares the
        // source array.
        ReadOnlyTupleRep result = new ReadOnlyTupleRep(this.getSchema(), this.bau);
        byte[] clonedData = new byte[this.length];
        System.arraycopy(this.data, this.offset, clonedData, 0, this.length);
        result.setBuffer(clonedData, 0);
        return result;
    }

    /**
     * Initialize byte array and offset from which this TupleRep will be
     * accessed.  Any external changes to the data that invalidate these
     * values must call this method to reset them.
     * @param buf the byte array holding the data
     * @param offset the offset into the array
     * @return the length of data that compose the tuple
     */
    @WarnPendingSB5("Runtime only? Visible for testing only?")
    public int setBuffer(byte[] buf, int offset)
    {
        this.data = buf;
        this.offset = offset;
        Schema sc = getSchema();
        // Layout parsed here: header, then null mask, then values of present fields in field
        // order.
        int hdrSize = sc.getHeaderSize();
        offset += hdrSize;
        // The mask is addressed in bits. Example: offset 16 with an 8-byte header puts the mask at
        // bit 192.
        int nullmaskOffset = offset << 3;
        int nullmaskSize = sc.getNullMaskSize();
        offset += nullmaskSize;

        Field[] fields = sc.getFields();
        int[] dataSizes = sc.getFieldDataTypeSizes();
        for (int i = 0; i < fields.length; i++)
        {
            // Only fields with a set bit are given a value slot; any other field takes no bytes
            // and is marked null.
            int val = BitOps.getBit(buf, nullmaskOffset + i);
            // zero value from nullmask mean the field is non-null
            if (val != 0)
            {
                Field f = fields[i];
                // A corrupt earlier size can move offset outside this tuple or the array, so both
                // ends are checked.
                if (this.offset > offset || offset >= buf.length)
                    throw new IllegalArgumentException(Msg.format("Invalid offset for field: {0}", f.getName()));
                this.valueOffsets[i] = offset;

                if (f.getDataType() == DataType.TUPLE)
                {
                    // A nested tuple is a 4-byte length followed by its own bytes, parsed in place
                    // on the same array.
                    int tupleLen = bau.getInt(buf, offset);
                    nestedTuples[i] = new ReadOnlyTupleRep(f.getSchema(), bau);
                    int nestedTupleDecodedLen = nestedTuples[i].setBuffer(buf, offset + 4);
                    // check that we deserialized from the correct offset
                    assert(tupleLen == nestedTupleDecodedLen);
                    // Skips prefix and body. Example: tupleLen 24 advances offset by 28.
                    offset += 4 + tupleLen;
                }
                else if (dataSizes[i] < 0)
                {
                    // Variable-size value: 4-byte size prefix, then the bytes.
                    int sz = bau.getInt(buf, offset);
                    // Compared with the bytes remaining after the prefix, by subtraction, so a
                    // huge sz cannot overflow the sum.
                    if (sz < 0 || sz > buf.length - offset - 4)
                    {
                        throw new IllegalArgumentException(Msg.format("Invalid size ({0}) in field: {1}", sz, f.getName()));
                    }
                    // Padding after the bytes is counted so the next value starts word-aligned.
                    offset += BitOps.roundToWord(4 + sz);
                }
                else
                {
                    offset += f.getSize();
                }
            }
            else
            // Mark the field as null
                valueOffsets[i] = -1;
        }
        // Covers header, mask and all present values, with nothing after the last value.
        length = offset - this.offset;

        return this.length;
    }

    @Override
    public int getTupleLength()
    {
        return length;
    }

    @Override
    public boolean isReadOnly()
    {
        return true;
    }

    @Override
    public int serialize(byte[] buf, int offset)
    {
        int len = getTupleLength();
        // Raw bytes are copied, so the output keeps this tuple's byte order and header.
        if (offset + len <= buf.length)
        {
            System.arraycopy(this.data, this.offset, buf, offset, len);
            return len;
        }
        throw new ArrayIndexOutOfBoundsException(Msg.format("can't serialize tuple: available buffer: {0}, needed: {1}",
                buf.length - offset, len));
    }

    /**
     * Wraps the underlying data storage as a {@link ByteBuffer} of either {@link ByteOrder#BIG_ENDIAN}
     * or {@link ByteOrder#LITTLE_ENDIAN}, allowing efficient access to the data. This has a limitation of
     * only supporting the first 2GB of data.
     * <p>
     * The value returned is a {@linkplain ByteBuffer#slice() slice} covering this tuple's data.
     * <p>
     * Typically if only a small number of fields are to be read from this object, careful use of the
     * {@link Tuple#getInt(String) non-ByteBuffer getters} might be more efficient.
     * @return a ByteBuffer backed by the actual tuple data; use {@link #getByteOrder()}
     * if needing the tuple's endianness attribute.
     */
    @Override
    public ByteBuffer toByteBuffer()
    {
        // slice puts position 0 at the tuple start and resets the order to big-endian, hence the
        // order call after it.
        return ByteBuffer.wrap(data, offset, length).slice().order(getByteOrder());
    }

    /**
     * Type is checked before nullness; returns the value's absolute offset.
     */
    private int checkTypeAndNonNull(Field f, DataType expectedType) throws TupleException
    {
        if (f.getDataType() != expectedType)
            throw new TupleException(f.getName() + " Expecting type: " + expectedType + " got type: "
                    + f.getDataType());
        int idx = valueOffsets[f.getIndex()];
        if (idx >= 0)
            return idx;
        throw new NullValueException("Encountered a null value in field \"" + f.getName() + "\"");
    }

    @Override
    public void clear()
    {
        throwException();
    }

    @Override
    public void verify() throws TupleException
    {
        // checks that for all non-null values, the size constraints make sense
        Field[] fields = getSchema().getFields();
        for (Field f : fields)
        {
            if (isNull(f))
                continue;
            int off = valueOffsets[f.getIndex()];
            if (this.offset > off || off >= data.length)
                throw new TupleException(Msg.format("Invalid offset for field: {0}", f.getName()));
            // Only variable-size types carry a size prefix worth checking; fixed sizes come from
            // the type.
            int sz = f.getDataType().getSize();
            if (sz < 0)
            {
                sz = bau.getInt(data, off);
                if (sz < 0 || sz > data.length - off - 4)
                    throw new TupleException(Msg.format("Inavlid size ({0}) in field: {1}", sz, f.getName()));
            }
         }
    }

    /**
     * Returns the internal bytes associated with a variable data type field (STRING or BLOB)
     * as a byte array. The 4 leading length bytes are not included in this copy.
     * <p>
     * This method is a slight derivative of {@link #getStringBufferImpl(Field)}, including a
     * data copy. Only use this if you need an actual byte array.
     */
    private byte[] copyVarData(Field f, DataType expectedType) throws TupleException
    {
        int off = checkTypeAndNonNull(f, expectedType);
        // The prefix is read in the tuple's byte order and is not copied.
        int dlen = bau.getInt(data, off);
        byte[] val = new byte[dlen];
        System.arraycopy(data, off + 4, val, 0, dlen);
        return val;
    }

    @Override
    public int getTupleId() throws TupleException
    {
        // The tuple id is the first int of the header; a schema without a header has none.
        if (getSchema().getHeaderSize() > 0)
            return bau.getInt(data, offset);
        throw new TupleException("getTupleId: no header defined");
    }

    @Override
    public void setTupleId(int tupid) throws TupleException
    {
        throwException();
    }

    @Override
    public byte[] getStringBytesImpl(Field f) throws TupleException
    {
        return copyVarData(f, DataType.STRING);
    }

    @Override
    public ByteArrayView getStringBufferImpl(Field f) throws TupleException
    {
        int off = checkTypeAndNonNull(f, DataType.STRING);
        // The view shares data, so it reflects any later change to that array.
        return ByteArrayView.makeView(data,off+4,bau.getInt(data, off));
    }

    @Override
    public ByteArrayView getBlobBufferImpl(Field f) throws TupleException
    {
        int off = checkTypeAndNonNull(f, DataType.BLOB);
        return ByteArrayView.makeView(data,off+4,bau.getInt(data, off));
    }

    @Override
    public boolean getBooleanImpl(Field f) throws TupleException
    {
        int off = checkTypeAndNonNull(f, DataType.BOOL);
        // Any nonzero byte reads as true.
        return data[off] != 0;
    }

    @Override
    public byte getBooleanAsByteImpl(Field field) throws NullValueException, TupleException
    {
        // No type check and no exception: null comes back as 2, giving three states in one byte.
        int valOff = valueOffsets[field.getIndex()];
        if (valOff >= 0)
        {
            return data[valOff];
        }
        else
        {
            // 2 denotes a null boolean
            return (byte) 2;
        }
    }

    @Override
    public double getDoubleImpl(Field f) throws TupleException
    {
        int off = checkTypeAndNonNull(f, DataType.DOUBLE);
        return bau.getDouble(data, off);
    }

    @Override
    public int getIntImpl(Field f) throws TupleException
    {
        int off = checkTypeAndNonNull(f, DataType.INT);
        return bau.getInt(data, off);
    }

    @Override
    public long getLongImpl(Field f) throws TupleException
    {
        int off = checkTypeAndNonNull(f, DataType.LONG);
        return bau.getLong(data, off);
    }

    @Override
    public String getStringImpl(Field f) throws TupleException
    {
        int off = checkTypeAndNonNull(f, DataType.STRING);
        int dlen = bau.getInt(data, off);
        return Util.bytesToString(data, off + 4, dlen);
    }

    @Override
    public byte[] getStringBytesForCodeGenImpl(Field f) throws TupleException
    {
        // Paired with getStringOffLenForCodeGenImpl, which packs the same view's offset and length
        // into one long.
        return getStringBufferImpl(f).array();
    }

    @Override
    public long getStringOffLenForCodeGenImpl(Field f) throws TupleException
    {
        return BitOps.makeOffLen(getStringBufferImpl(f));
    }

    @Override
    public Timestamp getTimestampImpl(Field f) throws TupleException
    {
        int off = checkTypeAndNonNull(f, DataType.TIMESTAMP);
        long val = bau.getLong(data, off);
        // Low bit is passed as the first argument; the rest is an arithmetic shift that keeps the
        // sign. Example: stored 2001 gives 1 and 1000.
        return Timestamp.msecs(val & 0x1L, val >> 1);
    }

    @Override
    public long getTimestampAsLongImpl(Field f) throws TupleException
    {
        if (f.getDataType() != DataType.TIMESTAMP)
            throw new TupleException(f.getName() + " Expecting type: " + DataType.TIMESTAMP + " got type: "
                    + f.getDataType());
        int idx = valueOffsets[f.getIndex()];
        // Null returns -9223372036854775807, Long.MIN_VALUE + 1, instead of throwing; callers must
        // test for it.
        return idx >= 0 ? bau.getLong(data, idx) : -9223372036854775807L;
    }

    @Override
    public Tuple getTupleImpl(Field f) throws TupleException
    {
        checkTypeAndNonNull(f, DataType.TUPLE);
        // Returns the view built in setBuffer, not a copy.
        return this.nestedTuples[f.getIndex()];
    }

    @Override
    public List<?> getListImpl(Field f) throws TupleException
    {
        int off = checkTypeAndNonNull(f, DataType.LIST);
        return TupleValueCodec.readList(f.getElementType(), data, off, bau);
    }

    @Override
    public Function getFunctionImpl(Field f) throws TupleException
    {
        int off = checkTypeAndNonNull(f, DataType.FUNCTION);
        return TupleValueCodec.readFunction(f.getCompleteDataType(), data, off, bau);
    }

    /**
     * The serialized form of a capture field does not say which schema the captured fields have,
     * so its value cannot be read back.
     */
    @Override
    public Tuple getCaptureImpl(Field f) throws TupleException
    {
        checkTypeAndNonNull(f, DataType.CAPTURE);
        throw new TupleException(Msg.format("Capture field {0} cannot be read from a serialized tuple", f.getName()));
    }

    @Override
    public boolean isNullImpl(Schema.Field field)
    {
        int idx = valueOffsets[field.getIndex()];
        return idx < 0;
    }

    @Override
    public int setStringBytesImpl(Field f, byte[] value, boolean checkTruncation) throws TupleException
    {
        throwException();
        return 0;
    }

    @Override
    public void setStringBytesImpl(Field f, byte[] value, long offLen) throws TupleException
    {
        throwException();
    }

    @Override
    public void setBooleanImpl(Field f, boolean b) throws TupleException
    {
        throwException();
    }

    @Override
    public void setDoubleImpl(Field f, double value) throws TupleException
    {
        throwException();
    }

    @Override
    public void setIntImpl(Field f, int value) throws TupleException
    {
        throwException();
    }

    @Override
    public void setLongImpl(Field f, long value) throws TupleException
    {
        throwException();
    }

    @Override
    public int setStringImpl(Field f, String value, boolean checkTruncation) throws TupleException
    {
        throwException();
        return 0;
    }

    @Override
    public void setTimestampImpl(Field f, Timestamp value) throws TupleException
    {
        throwException();
    }

    @Override
    public void setTimestampImpl(Field f, long value) throws TupleException
    {
        throwException();
    }
   
    @Override
    public int setStringBufferImpl(Field f, ByteArrayView buf, boolean truncationAllowed) throws TupleException
    {
        throwException();
        return 0;
    }

    @Override
    public void setBlobBufferImpl(Field f, ByteArrayView buf) throws TupleException
    {
        throwException();
    }

    @Override
    public void setNullImpl(Field f)
    {
        throwException();
    }

    @Override
    public void setTupleImpl(Field f, Tuple t)
    {
        throwException();
    }

    @Override
    public void setListImpl(Field f, List<?> value)
    {
        throwException();
    }

    @Override
    public void setFunctionImpl(Field f, Function value)
    {
        throwException();
    }

    @Override
    public void setCaptureImpl(Field f, Tuple value)
    {
        throwException();
    }

    @Override
    public int getSizeUpperBound()
    {
        // Contents cannot grow, so the bound is the exact length.
        return this.length;
    }

    /**
     * Every mutator ends here; the unchecked exception lets overrides without a throws clause use
     * it.
     */
    private void throwException()
    {
        throw new UnsupportedOperationException("attempting to modify a read-only tuple");
    }

    @Override
    public ByteOrder getByteOrder()
    {
        return this.bau.getByteOrder();
    }

    @Override
    public Tuple createWritableTuple()
    {
        // Changes must go through a new TupleRep; this object stays read-only.
        return new TupleRep(this);
    }

    @Override
    public void hammerSchema(Schema newSchema)
    {
        throwException();
    }
}

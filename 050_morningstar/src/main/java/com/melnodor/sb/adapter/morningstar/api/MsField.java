package com.melnodor.sb.adapter.morningstar.api;

import java.nio.ByteBuffer;

/**
 * Holds one field of a feed packet: its field id, its value type, the raw value bytes and the buffer of the packet
 * it was read from.
 */
public class MsField {

    // This is the maximum number of bytes in a IMS Field
    public static final int MAX_VALUE_LENGTH = 8;

    /** IMS Field Id */
    private int fieldId;

    /** Value Type */
    private TapiDefTypes.TF_VAL_TYPE valueType = TapiDefTypes.TF_VAL_TYPE.TF_VAL_TYPE_UNDEF;

    /** Raw bytes of the value */
    private byte[] value;

    /** Buffer of data. */
    private ByteBuffer buffer;

    public int getFieldId() {
        return fieldId;
    }

    public void setFieldId(int fieldId) {
        this.fieldId = fieldId;
    }

    public TapiDefTypes.TF_VAL_TYPE getValueType() {
        return valueType;
    }

    public void setValueType(TapiDefTypes.TF_VAL_TYPE valueType) {
        this.valueType = valueType;
    }

    /**
     * Fixed-width values are read from the start of these bytes, up to 8 of them. String and
     * binary types hold a 4-byte offset into the packet buffer instead.
     */
    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    /**
     * The converters index this buffer's whole backing array, so it must be array-backed.
     */
    public ByteBuffer getBuffer() {
        return buffer;
    }

    public void setBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }
}

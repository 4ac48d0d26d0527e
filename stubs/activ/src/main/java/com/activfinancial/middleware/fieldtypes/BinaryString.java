// Stand-in for the ACTIV middleware's binary string field value: bytes, shown as 0x followed by their hex digits.
package com.activfinancial.middleware.fieldtypes;

public class BinaryString extends FieldType {
    private final byte[] bytes;
    private final String fromStringFormat;

    public BinaryString(byte[] bytes, String fromStringFormat) {
        this.bytes = bytes.clone();
        this.fromStringFormat = fromStringFormat;
    }

    /** The format the value is shown in, when the field defines one. */
    public String getFromStringFormat() {
        return fromStringFormat;
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    @Override
    public FieldTypeEnum getType() {
        return FieldTypeEnum.FIELD_TYPE_BINARY_STRING;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("0x");
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}

// Stand-in for the ACTIV middleware's UInt field value.
package com.activfinancial.middleware.fieldtypes;

public class UInt extends FieldType {
    private final long value;

    public UInt(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    @Override
    public FieldTypeEnum getType() {
        return FieldTypeEnum.FIELD_TYPE_UINT;
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}

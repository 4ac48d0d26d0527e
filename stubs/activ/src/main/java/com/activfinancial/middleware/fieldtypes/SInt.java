// Stand-in for the ACTIV middleware's SInt field value.
package com.activfinancial.middleware.fieldtypes;

public class SInt extends FieldType {
    private final long value;

    public SInt(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    @Override
    public FieldTypeEnum getType() {
        return FieldTypeEnum.FIELD_TYPE_SINT;
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}

// Stand-in for the ACTIV middleware's text field value.
package com.activfinancial.middleware.fieldtypes;

public class TextString extends FieldType {
    private final String value;

    public TextString(String value) {
        this.value = value;
    }

    @Override
    public FieldTypeEnum getType() {
        return FieldTypeEnum.FIELD_TYPE_TEXT_STRING;
    }

    @Override
    public String toString() {
        return value;
    }
}

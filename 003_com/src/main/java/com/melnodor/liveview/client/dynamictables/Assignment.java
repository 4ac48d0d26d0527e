package com.melnodor.liveview.client.dynamictables;

/**
 * A field assignment of a rule case: the field and the expression giving its value.
 */
public class Assignment {
    private final String fieldName;
    private final String value;

    public Assignment(String fieldName, String value) {
        this.fieldName = fieldName;
        this.value = value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getValue() {
        return value;
    }
}

// Stand-in for the ACTIV ContentPlatform's field data of a record: field values by field id, each with a status.
package com.activfinancial.contentplatform.contentgatewayapi.common;

import com.activfinancial.middleware.fieldtypes.FieldType;

import java.util.LinkedHashMap;
import java.util.Map;

public class FieldData {
    /** A field: its status (0: a value; 1: no value, the field is cleared) and its value. */
    public static final class Entry {
        public final int status;
        public final FieldType value;

        public Entry(int status, FieldType value) {
            this.status = status;
            this.value = value;
        }
    }

    private final Map<Integer, Entry> fields = new LinkedHashMap<>();

    public FieldData set(int fieldId, FieldType value) {
        fields.put(fieldId, new Entry(value == null ? 1 : 0, value));
        return this;
    }

    public Map<Integer, Entry> fields() {
        return fields;
    }

    public boolean isEmpty() {
        return fields.isEmpty();
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}

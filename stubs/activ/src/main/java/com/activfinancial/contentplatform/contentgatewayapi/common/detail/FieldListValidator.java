// Stand-in for the ACTIV ContentPlatform's field list reader: the fields of a record's field data by id.
package com.activfinancial.contentplatform.contentgatewayapi.common.detail;

import com.activfinancial.contentplatform.contentgatewayapi.common.FieldData;
import com.activfinancial.middleware.activbase.MiddlewareException;
import com.activfinancial.middleware.fieldtypes.FieldType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FieldListValidator implements Iterable<FieldListValidator.Field> {
    /** A field of the record: id, status (0: a value) and value (null when there is none). */
    public static class Field {
        public int fieldId;
        public int fieldStatus;
        public FieldType fieldType;

        /** The value, which must be of the field type of the id. */
        public FieldType getActivFieldType(int typeId) throws MiddlewareException {
            if (fieldType == null || fieldType.getType().getId() != typeId) {
                throw new MiddlewareException("Field " + fieldId + " is not of type " + typeId);
            }
            return fieldType;
        }
    }

    private final Map<Integer, Field> fields = new LinkedHashMap<>();

    public void initialize(FieldData data) throws MiddlewareException {
        if (data == null) {
            throw new MiddlewareException("No field data");
        }
        fields.clear();
        for (Map.Entry<Integer, FieldData.Entry> e : data.fields().entrySet()) {
            Field f = new Field();
            f.fieldId = e.getKey();
            f.fieldStatus = e.getValue().status;
            f.fieldType = e.getValue().value;
            fields.put(f.fieldId, f);
        }
    }

    public int getNumberOfFields() {
        return fields.size();
    }

    /** The field of the id, or null when the record does not have it. */
    public Field getField(int fieldId) {
        return fields.get(fieldId);
    }

    @Override
    public Iterator<Field> iterator() {
        List<Field> l = new ArrayList<>(fields.values());
        return l.iterator();
    }
}

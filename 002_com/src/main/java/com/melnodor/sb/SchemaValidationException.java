package com.melnodor.sb;

import com.melnodor.sb.util.LocatedItem;

/**
 * Indicates that a schema is not valid, for example because a field name is not an identifier or
 * occurs twice. Carries the name of the offending field.
 */
public class SchemaValidationException extends SemanticValidationException {

    private static final long serialVersionUID = 1L;

    private final String fieldName;

    public SchemaValidationException(String message, String fieldName) {
        super(message);
        this.fieldName = fieldName;
    }

    /**
     * @param loc where the field is defined, or null
     */
    public SchemaValidationException(LocatedItem loc, String message, String fieldName) {
        super(loc, message);
        this.fieldName = fieldName;
    }

    /**
     * The name of the field that made the schema invalid.
     */
    public String getFieldName() {
        return fieldName;
    }
}

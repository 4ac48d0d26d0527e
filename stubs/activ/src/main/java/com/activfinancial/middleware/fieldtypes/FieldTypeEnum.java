// Stand-in for the ACTIV middleware's field types, each with its numeric id.
package com.activfinancial.middleware.fieldtypes;

public enum FieldTypeEnum {
    FIELD_TYPE_DATE(0), FIELD_TYPE_TIME(1), FIELD_TYPE_DATE_TIME(2), FIELD_TYPE_SINT(3), FIELD_TYPE_UINT(4),
    FIELD_TYPE_RATIONAL(5), FIELD_TYPE_TRATIONAL(6), FIELD_TYPE_TEXT_STRING(7), FIELD_TYPE_CRC32(8),
    FIELD_TYPE_BINARY_STRING(9), FIELD_TYPE_BLOB(10), FIELD_TYPE_TEXT_ARRAY(11), FIELD_TYPE_UNKNOWN(12);

    private final short id;

    FieldTypeEnum(int id) {
        this.id = (short) id;
    }

    public short getId() {
        return id;
    }

    /** The type of a name, with or without the FIELD_TYPE_ prefix, in any case. */
    public static FieldTypeEnum fromString(String name) {
        String n = name.trim().toUpperCase();
        return valueOf(n.startsWith("FIELD_TYPE_") ? n : "FIELD_TYPE_" + n);
    }

    public static String fieldTypeToString(short id) {
        for (FieldTypeEnum t : values()) {
            if (t.id == id) {
                return t.name();
            }
        }
        return "FIELD_TYPE_UNKNOWN(" + id + ")";
    }
}

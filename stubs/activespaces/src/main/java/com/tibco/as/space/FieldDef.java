// Stand-in for ActiveSpaces' field definition: a name and a type.
package com.tibco.as.space;

public final class FieldDef {
    public enum FieldType {
        BOOLEAN, SHORT, INTEGER, LONG, FLOAT, DOUBLE, STRING, CHAR, DATETIME, BLOB
    }

    private final String name;
    private final FieldType type;

    private FieldDef(String name, FieldType type) {
        this.name = name;
        this.type = type;
    }

    public static FieldDef create(String name, FieldType type) {
        return new FieldDef(name, type);
    }

    public String getName() {
        return name;
    }

    public FieldType getType() {
        return type;
    }
}

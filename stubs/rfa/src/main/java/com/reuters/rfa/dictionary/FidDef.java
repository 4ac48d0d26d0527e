// Stand-in for the RFA Java client: one field definition of the RDM field dictionary.
package com.reuters.rfa.dictionary;

public class FidDef {
    private final short fieldId;
    private final String name;
    private final String longName;
    private final short ommType;
    private final int expandedLength;
    private final String fieldType;

    FidDef(short fieldId, String name, String longName, String fieldType, int expandedLength, short ommType) {
        this.fieldId = fieldId;
        this.name = name;
        this.longName = longName;
        this.fieldType = fieldType;
        this.expandedLength = expandedLength;
        this.ommType = ommType;
    }

    public short getFieldId() {
        return fieldId;
    }

    public String getName() {
        return name;
    }

    public String getLongName() {
        return longName;
    }

    public short getOMMType() {
        return ommType;
    }

    public int getExpandedLengthAsInt() {
        return expandedLength;
    }

    String getFieldType() {
        return fieldType;
    }

    @Override
    public String toString() {
        return name + "(" + fieldId + ")";
    }
}

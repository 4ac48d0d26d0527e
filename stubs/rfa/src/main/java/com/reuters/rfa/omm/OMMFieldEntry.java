// Stand-in for the RFA Java client: a field list entry (field id and value).
package com.reuters.rfa.omm;

public class OMMFieldEntry extends OMMEntry {
    private final short fieldId;

    OMMFieldEntry(short fieldId, short dataType) {
        super(OMMTypes.FIELD_ENTRY, dataType);
        this.fieldId = fieldId;
    }

    /** The value, read as the dictionary's type for the field (the value already holds its type). */
    public OMMData getData(short dictionaryType) {
        return getData();
    }

    public short getFieldId() {
        return fieldId;
    }
}

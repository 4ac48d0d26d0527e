// Stand-in for the ACTIV ContentPlatform's record update: the changed fields of a symbol's record.
package com.activfinancial.contentplatform.contentgatewayapi.common;

public class RecordUpdate {
    public SymbolId symbolId = new SymbolId();
    public char relationshipId;
    public short eventType;
    public int flags;
    public FieldData fieldData = new FieldData();

    void copyFrom(RecordUpdate u) {
        symbolId = u.symbolId;
        relationshipId = u.relationshipId;
        eventType = u.eventType;
        flags = u.flags;
        fieldData = u.fieldData;
    }
}

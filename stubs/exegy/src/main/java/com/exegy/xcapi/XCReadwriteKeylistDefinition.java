// Stand-in for XCAPI's XCReadwriteKeylistDefinition container.
package com.exegy.xcapi;

public class XCReadwriteKeylistDefinition extends XCContainer {
    public XCReadwriteKeylistDefinition(XCObject session, int slots, XCReadwriteKeylistDefinitionListener listener) throws XCException {
        super(session, slots, listener);
    }

    public void setConstituentKey(int slot, int row, String key) {
        set("constituent_key_string", row, key);
        set("constituent_key", row, key);
    }

    public void setConstituentSymbolType(int slot, int row, int symbolType) {
        set("constituent_symbol_type", row, symbolType);
    }

    public void setConstituentCount(int slot, int count) {
        set("constituent_count", -1, count);
    }
}

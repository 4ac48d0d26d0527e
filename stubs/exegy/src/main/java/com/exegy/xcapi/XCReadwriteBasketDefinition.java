// Stand-in for XCAPI's XCReadwriteBasketDefinition container.
package com.exegy.xcapi;

public class XCReadwriteBasketDefinition extends XCContainer {
    public XCReadwriteBasketDefinition(XCObject session, int slots, XCReadwriteBasketDefinitionListener listener) throws XCException {
        super(session, slots, listener);
    }

    public void setDivisor(int slot, double divisor) {
        set("divisor", -1, divisor);
    }

    public void setPriceType(int slot, int priceType) {
        set("price_type", -1, priceType);
    }

    public void setCashPosition(int slot, int cashPosition) {
        set("cash_position", -1, cashPosition);
    }

    public void setNumberConstituents(int slot, int count) {
        set("number_constituents", -1, count);
    }

    public void setConstituentKey(int slot, int row, String key) {
        set("constituent_key", row, key);
        set("constituent_key_string", row, key);
    }

    public void setConstituentShares(int slot, int row, int shares) {
        set("constituent_shares", row, shares);
    }
}

// Stand-in for XCAPI's XCStaticBasketConstituent container.
package com.exegy.xcapi;

public class XCStaticBasketConstituent extends XCContainer {
    public XCStaticBasketConstituent(XCObject session, int slots, XCStaticBasketConstituentListener listener) throws XCException {
        super(session, slots, listener);
    }

    /** Sets (or, with 0, clears) the halted price of the constituent in the slot. */
    public void setHaltedPrice(int slot, int price) throws XCException {
        String key = getKey(slot);
        if (key == null) {
            throw new XCException("No constituent in slot " + slot);
        }
        session.plant.haltedPrice(this, slot, key, price);
    }
}

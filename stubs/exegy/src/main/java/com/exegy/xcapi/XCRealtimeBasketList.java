// Stand-in for XCAPI's XCRealtimeBasketList container.
package com.exegy.xcapi;

public class XCRealtimeBasketList extends XCContainer {
    public XCRealtimeBasketList(XCObject session, int slots, XCRealtimeBasketListListener listener) throws XCException {
        super(session, slots, listener);
    }
}

// Stand-in for XCAPI's XCRealtimeBasketSummary container.
package com.exegy.xcapi;

public class XCRealtimeBasketSummary extends XCContainer {
    public XCRealtimeBasketSummary(XCObject session, int slots, XCRealtimeBasketSummaryListener listener) throws XCException {
        super(session, slots, listener);
    }
}

// Stand-in for XCAPI's XCRealtimeTickerPlantFeeds container.
package com.exegy.xcapi;

public class XCRealtimeTickerPlantFeeds extends XCContainer {
    public XCRealtimeTickerPlantFeeds(XCObject session, int slots, XCRealtimeTickerPlantFeedsListener listener) throws XCException {
        super(session, slots, listener);
    }
}

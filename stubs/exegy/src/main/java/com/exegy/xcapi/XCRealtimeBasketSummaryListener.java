// Stand-in for XCAPI's XCRealtimeBasketSummaryListener: the events the plant sends to such a container or session.
package com.exegy.xcapi;

public interface XCRealtimeBasketSummaryListener {
    void subscribe(XCEventSubscribe event);

    void navUpdate(XCEventNavUpdate event);
}

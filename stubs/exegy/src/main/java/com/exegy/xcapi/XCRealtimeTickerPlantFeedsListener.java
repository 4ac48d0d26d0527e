// Stand-in for XCAPI's XCRealtimeTickerPlantFeedsListener: the events the plant sends to such a container or session.
package com.exegy.xcapi;

public interface XCRealtimeTickerPlantFeedsListener {
    void subscribe(XCEventSubscribe event);

    void tickerPlantFeedRefresh(XCEventTickerPlantFeedRefresh event);

    void tickerPlantFeedUpdate(XCEventTickerPlantFeedUpdate event);

    void tickerPlantMwcbUpdate(XCEventTickerPlantMwcbUpdate event);
}

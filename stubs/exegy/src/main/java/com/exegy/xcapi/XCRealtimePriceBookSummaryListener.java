// Stand-in for XCAPI's XCRealtimePriceBookSummaryListener: the events the plant sends to such a container or session.
package com.exegy.xcapi;

public interface XCRealtimePriceBookSummaryListener {
    void subscribe(XCEventSubscribe event);

    void indicativePrice(XCEventIndicativePrice event);

    void marketDirectory(XCEventMarketDirectory event);

    void orderExecution(XCEventOrderExecution event);

    void orderImbalance(XCEventOrderImbalance event);

    void orderOnBook(XCEventOrderOnBook event);

    void priceBookRefreshAsk(XCEventPriceBookRefreshAsk event);

    void priceBookRefreshBid(XCEventPriceBookRefreshBid event);

    void priceBookUpdate(XCEventPriceBookUpdate event);

    void tradingAction(XCEventTradingAction event);
}

// Stand-in for XCAPI's XCRealtimeEquitySummaryListener: the events the plant sends to such a container or session.
package com.exegy.xcapi;

public interface XCRealtimeEquitySummaryListener {
    void subscribe(XCEventSubscribe event);

    void equityCancel(XCEventEquityCancel event);

    void equityCorrection(XCEventEquityCorrection event);

    void equityQuote(XCEventEquityQuote event);

    void equityRefresh(XCEventEquityRefresh event);

    void equityTrade(XCEventEquityTrade event);

    void indicativePrice(XCEventIndicativePrice event);

    void orderImbalance(XCEventOrderImbalance event);

    void tradingAction(XCEventTradingAction event);
}

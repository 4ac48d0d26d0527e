// Stand-in for XCAPI's XCRealtimeCommoditySummaryListener: the events the plant sends to such a container or session.
package com.exegy.xcapi;

public interface XCRealtimeCommoditySummaryListener {
    void subscribe(XCEventSubscribe event);

    void commodityCancel(XCEventCommodityCancel event);

    void commodityCorrection(XCEventCommodityCorrection event);

    void commodityQuote(XCEventCommodityQuote event);

    void commodityRefresh(XCEventCommodityRefresh event);

    void commodityTrade(XCEventCommodityTrade event);
}

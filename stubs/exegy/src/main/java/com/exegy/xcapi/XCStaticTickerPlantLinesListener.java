// Stand-in for XCAPI's XCStaticTickerPlantLinesListener: the events the plant sends to such a container or session.
package com.exegy.xcapi;

public interface XCStaticTickerPlantLinesListener {
    void staticTickerPlantLineRefresh(XCEventStaticTickerPlantLineRefresh event);
}

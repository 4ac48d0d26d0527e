// Stand-in for XCAPI's XCEventTickerPlantFeedRefresh.
package com.exegy.xcapi;

public class XCEventTickerPlantFeedRefresh extends XCEvent {
}

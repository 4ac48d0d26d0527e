// Stand-in for XCAPI's XCEventCommodityRefresh.
package com.exegy.xcapi;

public class XCEventCommodityRefresh extends XCEvent {
}

// Stand-in for XCAPI's XCEventCommodityTrade.
package com.exegy.xcapi;

public class XCEventCommodityTrade extends XCEvent {
}

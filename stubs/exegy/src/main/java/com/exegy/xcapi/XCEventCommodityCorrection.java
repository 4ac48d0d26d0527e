// Stand-in for XCAPI's XCEventCommodityCorrection.
package com.exegy.xcapi;

public class XCEventCommodityCorrection extends XCEvent {
}

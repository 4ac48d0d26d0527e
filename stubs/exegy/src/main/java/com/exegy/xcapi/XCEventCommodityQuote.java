// Stand-in for XCAPI's XCEventCommodityQuote.
package com.exegy.xcapi;

public class XCEventCommodityQuote extends XCEvent {
}

// Stand-in for XCAPI's XCEventCommodityCancel.
package com.exegy.xcapi;

public class XCEventCommodityCancel extends XCEvent {
}

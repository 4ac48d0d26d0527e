// Stand-in for XCAPI's XCEventEquityTrade.
package com.exegy.xcapi;

public class XCEventEquityTrade extends XCEvent {
}

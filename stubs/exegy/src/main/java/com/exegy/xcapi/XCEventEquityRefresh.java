// Stand-in for XCAPI's XCEventEquityRefresh.
package com.exegy.xcapi;

public class XCEventEquityRefresh extends XCEvent {
}

// Stand-in for XCAPI's XCEventEquityCancel.
package com.exegy.xcapi;

public class XCEventEquityCancel extends XCEvent {
}

// Stand-in for XCAPI's XCEventOrderImbalance.
package com.exegy.xcapi;

public class XCEventOrderImbalance extends XCEvent {
}

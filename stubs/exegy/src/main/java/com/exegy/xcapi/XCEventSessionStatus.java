// Stand-in for XCAPI's XCEventSessionStatus.
package com.exegy.xcapi;

public class XCEventSessionStatus extends XCEvent {
}

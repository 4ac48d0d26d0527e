// Stand-in for XCAPI's XCEventEquityCorrection.
package com.exegy.xcapi;

public class XCEventEquityCorrection extends XCEvent {
}

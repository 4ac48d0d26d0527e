// Stand-in for XCAPI's XCEventEquityQuote.
package com.exegy.xcapi;

public class XCEventEquityQuote extends XCEvent {
}

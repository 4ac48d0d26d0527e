// Stand-in for XCAPI's XCEventPriceBookRefreshBid.
package com.exegy.xcapi;

public class XCEventPriceBookRefreshBid extends XCEvent {
}

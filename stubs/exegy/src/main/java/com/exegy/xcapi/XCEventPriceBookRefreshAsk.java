// Stand-in for XCAPI's XCEventPriceBookRefreshAsk.
package com.exegy.xcapi;

public class XCEventPriceBookRefreshAsk extends XCEvent {
}

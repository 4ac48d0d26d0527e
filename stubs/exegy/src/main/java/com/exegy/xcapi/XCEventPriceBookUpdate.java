// Stand-in for XCAPI's XCEventPriceBookUpdate.
package com.exegy.xcapi;

public class XCEventPriceBookUpdate extends XCEvent {
}

// Stand-in for XCAPI's XCEventBasketListRefresh.
package com.exegy.xcapi;

public class XCEventBasketListRefresh extends XCEvent {
}

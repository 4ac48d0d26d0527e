// Stand-in for XCAPI's XCEventBasketDefnRefresh.
package com.exegy.xcapi;

public class XCEventBasketDefnRefresh extends XCEvent {
}

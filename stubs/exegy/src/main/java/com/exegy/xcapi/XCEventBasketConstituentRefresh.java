// Stand-in for XCAPI's XCEventBasketConstituentRefresh.
package com.exegy.xcapi;

public class XCEventBasketConstituentRefresh extends XCEvent {
}

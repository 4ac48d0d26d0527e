// Stand-in for XCAPI's XCEventBasketListUpdate.
package com.exegy.xcapi;

public class XCEventBasketListUpdate extends XCEvent {
}

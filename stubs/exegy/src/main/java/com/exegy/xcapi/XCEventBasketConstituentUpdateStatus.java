// Stand-in for XCAPI's XCEventBasketConstituentUpdateStatus.
package com.exegy.xcapi;

public class XCEventBasketConstituentUpdateStatus extends XCEvent {
}

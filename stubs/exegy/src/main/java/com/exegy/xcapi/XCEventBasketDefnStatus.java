// Stand-in for XCAPI's XCEventBasketDefnStatus.
package com.exegy.xcapi;

public class XCEventBasketDefnStatus extends XCEvent {
}

// Stand-in for XCAPI's XCEventBasketDefnDelete.
package com.exegy.xcapi;

public class XCEventBasketDefnDelete extends XCEvent {
}

// Stand-in for XCAPI's XCEventOrderOnBook.
package com.exegy.xcapi;

public class XCEventOrderOnBook extends XCEvent {
}

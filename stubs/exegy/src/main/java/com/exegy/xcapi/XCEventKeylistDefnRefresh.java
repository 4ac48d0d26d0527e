// Stand-in for XCAPI's XCEventKeylistDefnRefresh.
package com.exegy.xcapi;

public class XCEventKeylistDefnRefresh extends XCEvent {
}

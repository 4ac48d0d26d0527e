// Stand-in for XCAPI's XCEventKeylistDefnDelete.
package com.exegy.xcapi;

public class XCEventKeylistDefnDelete extends XCEvent {
}

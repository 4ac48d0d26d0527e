// Stand-in for XCAPI's XCEventKeylistDefnStatus.
package com.exegy.xcapi;

public class XCEventKeylistDefnStatus extends XCEvent {
}

// Stand-in for XCAPI's XCEventNavUpdate.
package com.exegy.xcapi;

public class XCEventNavUpdate extends XCEvent {
}

// Stand-in for XCAPI's XCEventMarketDirectory.
package com.exegy.xcapi;

public class XCEventMarketDirectory extends XCEvent {
}

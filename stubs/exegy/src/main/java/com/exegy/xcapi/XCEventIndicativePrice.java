// Stand-in for XCAPI's XCEventIndicativePrice.
package com.exegy.xcapi;

public class XCEventIndicativePrice extends XCEvent {
}

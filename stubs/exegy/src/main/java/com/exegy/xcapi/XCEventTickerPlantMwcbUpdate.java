// Stand-in for XCAPI's XCEventTickerPlantMwcbUpdate.
package com.exegy.xcapi;

public class XCEventTickerPlantMwcbUpdate extends XCEvent {
}

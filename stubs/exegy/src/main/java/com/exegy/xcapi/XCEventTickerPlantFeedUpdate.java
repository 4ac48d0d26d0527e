// Stand-in for XCAPI's XCEventTickerPlantFeedUpdate.
package com.exegy.xcapi;

public class XCEventTickerPlantFeedUpdate extends XCEvent {
}

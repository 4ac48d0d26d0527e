// Stand-in for XCAPI's XCEventStaticTickerPlantLineRefresh.
package com.exegy.xcapi;

public class XCEventStaticTickerPlantLineRefresh extends XCEvent {
}

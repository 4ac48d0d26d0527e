// Stand-in for XCAPI's XCEventTradingAction.
package com.exegy.xcapi;

public class XCEventTradingAction extends XCEvent {
}

// Stand-in for XCAPI's XCEventOrderExecution.
package com.exegy.xcapi;

public class XCEventOrderExecution extends XCEvent {
}

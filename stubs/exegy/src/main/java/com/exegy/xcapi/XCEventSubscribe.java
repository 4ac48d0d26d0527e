// Stand-in for XCAPI's XCEventSubscribe.
package com.exegy.xcapi;

public class XCEventSubscribe extends XCEvent {
}

// Stand-in for XCAPI's XCLineState codes.
package com.exegy.xcapi;

public final class XCLineState {
    public static final int XC_LINE_STATE_DOWN = 0;
    public static final int XC_LINE_STATE_UP = 1;

    private XCLineState() {
    }
}

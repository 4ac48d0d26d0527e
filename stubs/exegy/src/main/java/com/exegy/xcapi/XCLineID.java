// Stand-in for XCAPI's XCLineID codes.
package com.exegy.xcapi;

public final class XCLineID {
    public static final int XC_LINE_ID_A = 0;
    public static final int XC_LINE_ID_B = 1;

    private XCLineID() {
    }
}

// Stand-in for XCAPI's XCMarketStatus codes.
package com.exegy.xcapi;

public final class XCMarketStatus {
    public static final int XC_MARKET_STATUS_PRE_OPEN = 0;
    public static final int XC_MARKET_STATUS_OPEN = 1;
    public static final int XC_MARKET_STATUS_CLOSED = 2;

    private XCMarketStatus() {
    }
}

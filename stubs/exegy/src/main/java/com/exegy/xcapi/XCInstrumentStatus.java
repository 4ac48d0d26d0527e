// Stand-in for XCAPI's XCInstrumentStatus codes.
package com.exegy.xcapi;

public final class XCInstrumentStatus {
    public static final int XC_INSTRUMENT_STATUS_NORMAL = 0;
    public static final int XC_INSTRUMENT_STATUS_HALTED = 1;
    public static final int XC_INSTRUMENT_STATUS_CLOSED = 2;

    private XCInstrumentStatus() {
    }
}

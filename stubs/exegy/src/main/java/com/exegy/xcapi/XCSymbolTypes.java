// Stand-in for XCAPI's XCSymbolTypes codes.
package com.exegy.xcapi;

public final class XCSymbolTypes {
    public static final int XC_SYMBOL_TYPE_EXCHANGE = 0;
    public static final int XC_SYMBOL_TYPE_COMPOSITE = 1;
    public static final int XC_SYMBOL_TYPE_KEYLIST = 13;

    private XCSymbolTypes() {
    }
}

// Stand-in for XCAPI's XCPriceTypes codes.
package com.exegy.xcapi;

public final class XCPriceTypes {
    public static final int XC_PRICE_TYPE_0_DECIMALS = 0;
    public static final int XC_PRICE_TYPE_1_DECIMAL = 1;
    public static final int XC_PRICE_TYPE_2_DECIMALS = 2;
    public static final int XC_PRICE_TYPE_3_DECIMALS = 3;
    public static final int XC_PRICE_TYPE_4_DECIMALS = 4;
    public static final int XC_PRICE_TYPE_5_DECIMALS = 5;
    public static final int XC_PRICE_TYPE_6_DECIMALS = 6;
    public static final int XC_PRICE_TYPE_7_DECIMALS = 7;
    public static final int XC_PRICE_TYPE_8_DECIMALS = 8;
    public static final int XC_PRICE_TYPE_9_DECIMALS = 9;

    private XCPriceTypes() {
    }
}

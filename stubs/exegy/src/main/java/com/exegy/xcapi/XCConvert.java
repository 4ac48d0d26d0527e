// Stand-in for XCAPI's conversions: prices (an integer with a price type: its count of decimal places) and codes.
package com.exegy.xcapi;

import java.math.BigDecimal;

public final class XCConvert {
    private XCConvert() {
    }

    public static double priceToDouble(long price, int priceType) {
        return BigDecimal.valueOf(price, priceType).doubleValue();
    }

    public static String priceToString(long price, int priceType) {
        return BigDecimal.valueOf(price, priceType).toPlainString();
    }

    public static String statusToString(int status) {
        return status == XCEvent.STATUS_GOOD ? "XC_SUCCESS(" + status + ")" : "XC_ERROR(" + status + ")";
    }

    /** The flags of a trade tick, by name (bit 0 up tick, 1 down tick, 2 cancel, 3 correction). */
    public static String tickFlagsToString(int flags) {
        StringBuilder sb = new StringBuilder();
        String[] names = { "UP_TICK", "DOWN_TICK", "CANCEL", "CORRECTION" };
        for (int i = 0; i < names.length; ++i) {
            if ((flags & (1 << i)) != 0) {
                sb.append(sb.length() == 0 ? "" : "|").append(names[i]);
            }
        }
        return sb.toString();
    }

    /** The order imbalance type: B buy side, S sell side, N none (other codes as their character). */
    public static String orderImbalanceTypeToString(int type) {
        switch (type) {
        case 'B':
            return "BUY";
        case 'S':
            return "SELL";
        case 'N':
            return "NONE";
        default:
            return String.valueOf((char) type);
        }
    }
}

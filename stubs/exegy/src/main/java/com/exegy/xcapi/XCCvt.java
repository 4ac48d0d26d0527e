// Stand-in for XCAPI's time and value conversions.
package com.exegy.xcapi;

import java.math.BigDecimal;

public final class XCCvt {
    private XCCvt() {
    }

    /** An exchange time (milliseconds of the day at the exchange) and the exchange's offset from UTC (minutes)
     * to nanoseconds since the epoch, today. */
    public static long xcCvtExTimeToHiTime(long exchangeTime, long exchangeTimeOffset) {
        long day = System.currentTimeMillis() / 86_400_000L * 86_400_000L;
        return (day + exchangeTime - exchangeTimeOffset * 60_000L) * 1_000_000L;
    }

    public static double xcCvtTradedValueToDouble(long tradedValue, short priceType) {
        return BigDecimal.valueOf(tradedValue, priceType).doubleValue();
    }
}

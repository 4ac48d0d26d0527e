// Stand-in for the Forexster API's OrderListener: the life of an order sent asynchronously.
package com.forexster.api;

import java.math.BigDecimal;
import java.util.Set;

public interface OrderListener {
    void orderAccepted(ForexsterApi api, String symbol, String side, BigDecimal orderQty, BigDecimal cashOrderQty,
        BigDecimal limitPx, FIXCompatibleProperties props, String orderID);

    void orderFrozen(ForexsterApi api, String symbol, String side, BigDecimal orderQty, BigDecimal cashOrderQty,
        BigDecimal limitPx, FIXCompatibleProperties props, String orderID, String text);

    void orderMatched(ForexsterApi api, String symbol, String side, BigDecimal orderQty, BigDecimal cashOrderQty,
        BigDecimal limitPx, FIXCompatibleProperties props, String orderID, Set<String> tradeIDs, BigDecimal cumAmt,
        BigDecimal cumCounterAmt, BigDecimal avgPx);

    void orderStatusUnknown(ForexsterApi api, String symbol, String side, BigDecimal orderQty, BigDecimal cashOrderQty,
        BigDecimal limitPx, FIXCompatibleProperties props);
}

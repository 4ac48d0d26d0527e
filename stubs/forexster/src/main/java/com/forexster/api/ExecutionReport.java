// Stand-in for the Forexster API's ExecutionReport: one trade of the session (a taker's fill or an execution against
// a maker's feed), with its sequence number; the venue keeps it unacknowledged until acknowledge() is called.
package com.forexster.api;

import java.math.BigDecimal;
import java.util.Map;

public class ExecutionReport {
    long sequenceNumber;
    FIXCompatibleProperties otherOrderProperties;
    FIXCompatibleProperties ourOrderProperties;
    Map<FIXPartyRole, String> parties;
    GtxServer venue;
    String symbol;
    String tradeID;
    String counterPartyID;
    String otherCustomOrderInfo;
    String otherOrderID;
    String ourCustomOrderInfo;
    String ourOrderID;
    String ourPartyID;
    String tradeDate;
    String spotDate;
    String swapNearDate;
    String swapFarDate;
    String forwardDate;
    BigDecimal amount;
    BigDecimal counterAmount;
    BigDecimal farAmount;
    BigDecimal farCounterAmount;
    BigDecimal forwardPoints;
    BigDecimal rate;
    BigDecimal spotRate;
    BigDecimal swapRate;
    BigDecimal swapNearRate;
    BigDecimal swapFarRate;
    boolean buying;
    boolean forward;
    boolean spot;
    boolean swap;

    ExecutionReport() {
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public FIXCompatibleProperties getOtherOrderProperties() {
        return otherOrderProperties;
    }

    public FIXCompatibleProperties getOurOrderProperties() {
        return ourOrderProperties;
    }

    public Map<FIXPartyRole, String> getParties() {
        return parties;
    }

    /** Tells the venue that the report has been taken care of. */
    public void acknowledge() {
        venue.acknowledge(this);
    }

    public String getSymbol() {
        return symbol;
    }

    public String getTradeID() {
        return tradeID;
    }

    public String getCounterPartyID() {
        return counterPartyID;
    }

    public String getOtherCustomOrderInfo() {
        return otherCustomOrderInfo;
    }

    public String getOtherOrderID() {
        return otherOrderID;
    }

    public String getOurCustomOrderInfo() {
        return ourCustomOrderInfo;
    }

    public String getOurOrderID() {
        return ourOrderID;
    }

    public String getOurPartyID() {
        return ourPartyID;
    }

    public String getTradeDate() {
        return tradeDate;
    }

    public String getSpotDate() {
        return spotDate;
    }

    public String getSwapNearDate() {
        return swapNearDate;
    }

    public String getSwapFarDate() {
        return swapFarDate;
    }

    public String getForwardDate() {
        return forwardDate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getCounterAmount() {
        return counterAmount;
    }

    public BigDecimal getFarAmount() {
        return farAmount;
    }

    public BigDecimal getFarCounterAmount() {
        return farCounterAmount;
    }

    public BigDecimal getForwardPoints() {
        return forwardPoints;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public BigDecimal getSpotRate() {
        return spotRate;
    }

    public BigDecimal getSwapRate() {
        return swapRate;
    }

    public BigDecimal getSwapNearRate() {
        return swapNearRate;
    }

    public BigDecimal getSwapFarRate() {
        return swapFarRate;
    }

    public boolean isBuying() {
        return buying;
    }

    public boolean isForward() {
        return forward;
    }

    public boolean isSpot() {
        return spot;
    }

    public boolean isSwap() {
        return swap;
    }

    @Override
    public String toString() {
        return "ExecutionReport[" + sequenceNumber + " " + tradeID + " " + symbol + (buying ? " buy " : " sell ") + amount + " @ " + rate
            + "]";
    }
}

// Stand-in for the Forexster API's MarketDataEntry: one order resting in a book.
package com.forexster.api;

import java.math.BigDecimal;

public class MarketDataEntry {
    public static final int BID_SIDE = 0;
    public static final int OFFER_SIDE = 1;
    public static final int SCOPE_NONE = 0;
    public static final int SCOPE_LOCAL = 1;
    public static final int SCOPE_NATIONAL = 2;
    public static final int SCOPE_GLOBAL = 3;

    private final String orderID;
    private final String enteringFirmName;
    private final String enteringUserName;
    private final int positionNum;
    private final boolean aon;
    private final boolean restrictedBySelfDealRule;
    private final BigDecimal price;
    private final BigDecimal size;
    private final BigDecimal matchIncrement;
    private final BigDecimal minQty;
    private final int scope;
    private final int side;

    public MarketDataEntry(String orderID, String enteringFirmName, String enteringUserName, int positionNum, boolean aon,
        boolean restrictedBySelfDealRule, BigDecimal price, BigDecimal size, BigDecimal matchIncrement, BigDecimal minQty,
        int scope, int side) {
        this.orderID = orderID;
        this.enteringFirmName = enteringFirmName;
        this.enteringUserName = enteringUserName;
        this.positionNum = positionNum;
        this.aon = aon;
        this.restrictedBySelfDealRule = restrictedBySelfDealRule;
        this.price = price;
        this.size = size;
        this.matchIncrement = matchIncrement;
        this.minQty = minQty;
        this.scope = scope;
        this.side = side;
    }

    public String getOrderID() {
        return orderID;
    }

    public String getEnteringFirmName() {
        return enteringFirmName;
    }

    public String getEnteringUserName() {
        return enteringUserName;
    }

    public int getPositionNum() {
        return positionNum;
    }

    public boolean isAON() {
        return aon;
    }

    public boolean isRestrictedBySelfDealRule() {
        return restrictedBySelfDealRule;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public BigDecimal getSize() {
        return size;
    }

    public BigDecimal getMatchIncrement() {
        return matchIncrement;
    }

    public BigDecimal getMinQty() {
        return minQty;
    }

    public int getScope() {
        return scope;
    }

    /** BID_SIDE or OFFER_SIDE */
    public int getSide() {
        return side;
    }
}

// Stand-in for the Forexster API's MarketParameters: the trading parameters of a symbol as a viewer sees them.
package com.forexster.api;

import java.math.BigDecimal;

public class MarketParameters {
    private final String symbol;
    private final int displayPrecision;
    private final long maxBuyAmount;
    private final long maxSellAmount;
    private final String tradeDate;
    private final String valueDate;
    private final String viewingFirmName;
    private final String viewingUserName;
    private final BigDecimal onePip;
    private final BigDecimal priceIncrement;

    public MarketParameters(String symbol, int displayPrecision, long maxBuyAmount, long maxSellAmount, String tradeDate,
        String valueDate, String viewingFirmName, String viewingUserName, BigDecimal onePip, BigDecimal priceIncrement) {
        this.symbol = symbol;
        this.displayPrecision = displayPrecision;
        this.maxBuyAmount = maxBuyAmount;
        this.maxSellAmount = maxSellAmount;
        this.tradeDate = tradeDate;
        this.valueDate = valueDate;
        this.viewingFirmName = viewingFirmName;
        this.viewingUserName = viewingUserName;
        this.onePip = onePip;
        this.priceIncrement = priceIncrement;
    }

    MarketParameters forViewer(String firm, String user) {
        return new MarketParameters(symbol, displayPrecision, maxBuyAmount, maxSellAmount, tradeDate, valueDate, firm, user,
            onePip, priceIncrement);
    }

    public String getSymbol() {
        return symbol;
    }

    public int getDisplayPrecision() {
        return displayPrecision;
    }

    public long getMaxBuyAmount() {
        return maxBuyAmount;
    }

    public long getMaxSellAmount() {
        return maxSellAmount;
    }

    /** yyyy-MM-dd */
    public String getTradeDate() {
        return tradeDate;
    }

    /** yyyy-MM-dd */
    public String getValueDate() {
        return valueDate;
    }

    public String getViewingFirmName() {
        return viewingFirmName;
    }

    public String getViewingUserName() {
        return viewingUserName;
    }

    public BigDecimal getOnePip() {
        return onePip;
    }

    public BigDecimal getPriceIncrement() {
        return priceIncrement;
    }

    @Override
    public String toString() {
        return symbol + " value " + valueDate;
    }
}

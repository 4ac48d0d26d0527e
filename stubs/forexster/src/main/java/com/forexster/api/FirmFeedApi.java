// Stand-in for the Forexster API's FirmFeedApi: a maker's price feed of one symbol (spot tiers: sizes and prices)
// that takers on the venue execute against.
package com.forexster.api;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirmFeedApi implements FeedApi {
    final ForexsterApi api;
    final String symbol;
    final int key;
    final ExecutionHandler handler;
    List<BigDecimal> sizes = new ArrayList<BigDecimal>();
    List<BigDecimal> prices = new ArrayList<BigDecimal>();
    int feedItemNum;
    String valueDate;
    final Map<String, String> feedProperties = new LinkedHashMap<String, String>();
    volatile boolean disposed;

    FirmFeedApi(ForexsterApi api, String symbol, int key, ExecutionHandler handler) {
        this.api = api;
        this.symbol = symbol;
        this.key = key;
        this.handler = handler;
    }

    public String getSymbol() {
        return symbol;
    }

    public int getKey() {
        return key;
    }

    /** Quotes prices.get(i) for up to sizes.get(i); the lists must be of one length. */
    public synchronized void setSpotTiers(List<BigDecimal> sizes, List<BigDecimal> prices, int feedItemNum, String valueDate,
        String feedProperties) {
        if (sizes.size() != prices.size()) {
            throw new IllegalArgumentException("sizes and prices differ in length: " + sizes.size() + " and " + prices.size());
        }
        this.sizes = new ArrayList<BigDecimal>(sizes);
        this.prices = new ArrayList<BigDecimal>(prices);
        this.feedItemNum = feedItemNum;
        this.valueDate = valueDate;
    }

    public synchronized void clearSpotTiers() {
        sizes = new ArrayList<BigDecimal>();
        prices = new ArrayList<BigDecimal>();
    }

    public synchronized void putFeedProperty(String tag, String value) {
        feedProperties.put(tag, value);
    }

    public synchronized Map<String, String> getFeedProperties() {
        return new LinkedHashMap<String, String>(feedProperties);
    }

    public synchronized List<BigDecimal> getSizes() {
        return new ArrayList<BigDecimal>(sizes);
    }

    public synchronized List<BigDecimal> getPrices() {
        return new ArrayList<BigDecimal>(prices);
    }

    public void dispose() {
        disposed = true;
        api.venue().removeFeed(this);
    }
}

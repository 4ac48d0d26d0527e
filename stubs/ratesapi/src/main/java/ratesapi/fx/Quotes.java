// Stand-in for the Autobahn FX API's Quotes: one update of a subscription's prices (spot and, for forward, NDF and swap
// subscriptions, forward points per tenor), from which quotes for a side, tenor, currency and amount are drawn.
package ratesapi.fx;

import java.util.Map;

/**
 * Holds one price update of a subscription: spot bid and ask, and bid and ask forward points per
 * tenor. getQuote and getSwapQuote hand the update back to the server to build a Quote, and their
 * int overloads widen to double. The decimal counts depend only on whether the pair ends in JPY,
 * and the tick sizes are fixed. The tradable maximum is scaled by the spot mid unless the trading
 * currency starts the pair.
 */
public class Quotes {
    final AutobahnServer server;
    final String id;
    final String subscriptionId;
    final String currencyPair;
    final String variant;
    final double spotBid;
    final double spotAsk;
    /** tenor -> {bid points, ask points} */
    final Map<String, double[]> forwardPoints;
    final double maxTradable;

    Quotes(AutobahnServer server, String id, String subscriptionId, String currencyPair, String variant, double spotBid, double spotAsk,
        Map<String, double[]> forwardPoints, double maxTradable) {
        this.server = server;
        this.id = id;
        this.subscriptionId = subscriptionId;
        this.currencyPair = currencyPair;
        this.variant = variant;
        this.spotBid = spotBid;
        this.spotAsk = spotAsk;
        this.forwardPoints = forwardPoints;
        this.maxTradable = maxTradable;
    }

    public String getId() {
        return id;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    /** e.g. EURUSD */
    public String getCurrencyPair() {
        return currencyPair;
    }

    private boolean jpy() {
        return currencyPair.endsWith("JPY");
    }

    public int getSpotPriceDecimals() {
        return jpy() ? 3 : 5;
    }

    public int getSpotTickSize() {
        return 1;
    }

    public int getForwardPointsDecimals() {
        return 2;
    }

    public int getForwardPointsTickSize() {
        return 1;
    }

    public int getOutrightPriceDecimals() {
        return jpy() ? 4 : 6;
    }

    /** The most that can be traded, in tradingCcy. */
    public double getMaxTradable(String buySell, String tenor, String tradingCcy) {
        return currencyPair.startsWith(tradingCcy) ? maxTradable : maxTradable * (spotBid + spotAsk) / 2;
    }

    public Quote getQuote(String buySell, String tenor, String tradingCcy, double amount) throws FxApiException {
        return server.quote(this, buySell, tenor, null, tradingCcy, amount, 0);
    }

    public Quote getQuote(String buySell, String tenor, String tradingCcy, int amount) throws FxApiException {
        return getQuote(buySell, tenor, tradingCcy, (double) amount);
    }

    public Quote getSwapQuote(String buySell, String nearTenor, String farTenor, String tradingCcy, double nearAmount, double farAmount)
        throws FxApiException {
        return server.quote(this, buySell, nearTenor, farTenor, tradingCcy, nearAmount, farAmount);
    }

    public Quote getSwapQuote(String buySell, String nearTenor, String farTenor, String tradingCcy, int nearAmount, int farAmount)
        throws FxApiException {
        return getSwapQuote(buySell, nearTenor, farTenor, tradingCcy, (double) nearAmount, (double) farAmount);
    }

    @Override
    public String toString() {
        return "Quotes[" + id + " " + subscriptionId + " " + currencyPair + " " + spotBid + "/" + spotAsk + "]";
    }
}

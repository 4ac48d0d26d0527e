// Stand-in for the Autobahn FX API's Quote: a tradable price of one subscription's Quotes for a side, tenor(s),
// trading currency and amount(s). It stays valid until the subscription's next Quotes arrive; trading it asks the
// server, which answers with a TradeResult.
package ratesapi.fx;

/**
 * Holds one tradable price drawn from a subscription's quotes, with fields filled in this package
 * and read through getters. Validity is asked of the server through isCurrent. Each trade variant
 * forwards to server.trade with a partial amount, a client rate, a far client rate, a reference
 * and a client id, and passes null for what the variant leaves out. The swap variant turns NaN
 * rates and an empty client id into null.
 */
public class Quote {
    final AutobahnServer server;
    final String subscriptionId;
    final String currencyPair;
    String id;
    String buySell;
    String tradingCurrency;
    String spotDate;
    String nearTenor;
    String nearDate;
    String farTenor;
    String farDate;
    double spotRate;
    double nearRate;
    double nearAmount;
    double nearForwardPoints;
    double farRate;
    double farAmount;
    double farForwardPoints;
    double swapPoints;
    boolean spot;
    boolean outright;
    boolean swap;
    boolean ndf;
    boolean tradable;

    Quote(AutobahnServer server, String subscriptionId, String currencyPair) {
        this.server = server;
        this.subscriptionId = subscriptionId;
        this.currencyPair = currencyPair;
    }

    /** Not yet replaced by newer quotes of its subscription. */
    public boolean isValid() {
        return server.isCurrent(this);
    }

    public TradeResult trade(String clientReference) {
        return server.trade(this, null, null, null, clientReference, null);
    }

    public TradeResult tradeOnBehalf(String clientReference, String clientId) {
        return server.trade(this, null, null, null, clientReference, clientId);
    }

    public TradeResult tradeOnClientRate(Double clientRate, String clientReference) {
        return server.trade(this, null, clientRate, null, clientReference, null);
    }

    public TradeResult tradeOnBehalfOnClientRate(Double clientRate, String clientReference, String clientId) {
        return server.trade(this, null, clientRate, null, clientReference, clientId);
    }

    /** A swap at client near and far rates (NaN: the quote's). */
    public TradeResult tradeSwapOnClientRate(double nearClientRate, double farClientRate, String clientId) {
        return server.trade(this, null, Double.isNaN(nearClientRate) ? null : nearClientRate,
            Double.isNaN(farClientRate) ? null : farClientRate, null, clientId.isEmpty() ? null : clientId);
    }

    public TradeResult partialFill(double amount, String clientReference) {
        return server.trade(this, amount, null, null, clientReference, null);
    }

    public TradeResult partialFill(double amount, double clientRate, String clientReference) {
        return server.trade(this, amount, clientRate, null, clientReference, null);
    }

    public TradeResult partialFillOnBehalf(double amount, String clientReference, String clientId) {
        return server.trade(this, amount, null, null, clientReference, clientId);
    }

    public TradeResult partialFillOnBehalf(double amount, double clientRate, String clientReference, String clientId) {
        return server.trade(this, amount, clientRate, null, clientReference, clientId);
    }

    public String getId() {
        return id;
    }

    public String getBuySell() {
        return buySell;
    }

    public String getTradingCurrency() {
        return tradingCurrency;
    }

    public String getSpotDate() {
        return spotDate;
    }

    public String getNearTenor() {
        return nearTenor;
    }

    public String getNearDate() {
        return nearDate;
    }

    public String getFarTenor() {
        return farTenor;
    }

    public String getFarDate() {
        return farDate;
    }

    public double getSpotRate() {
        return spotRate;
    }

    public double getNearRate() {
        return nearRate;
    }

    public double getNearAmount() {
        return nearAmount;
    }

    public double getNearForwardPoints() {
        return nearForwardPoints;
    }

    public double getFarRate() {
        return farRate;
    }

    public double getFarAmount() {
        return farAmount;
    }

    public double getFarForwardPoints() {
        return farForwardPoints;
    }

    public double getSwapPoints() {
        return swapPoints;
    }

    public boolean isSpot() {
        return spot;
    }

    public boolean isOutright() {
        return outright;
    }

    public boolean isSwap() {
        return swap;
    }

    public boolean isNdf() {
        return ndf;
    }

    public boolean isTradable() {
        return tradable;
    }

    @Override
    public String toString() {
        return "Quote[" + id + " " + currencyPair + " " + buySell + " " + tradingCurrency + " " + nearAmount + " @ " + nearRate + "]";
    }
}

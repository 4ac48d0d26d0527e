// Stand-in for the Autobahn FX API's TradeResultListener: the results of submitted trade requests.
package ratesapi.fx;

public interface TradeResultListener {
    void tradeAccepted(TradeResult tradeResult);

    void tradeRejected(TradeResult tradeResult);
}

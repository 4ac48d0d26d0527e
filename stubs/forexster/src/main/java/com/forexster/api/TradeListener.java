// Stand-in for the Forexster API's TradeListener: the session's trades (earlier ones with bulkLoad true).
package com.forexster.api;

public interface TradeListener {
    void tradeReported(ForexsterApi source, ExecutionReport report, boolean bulkLoad);
}

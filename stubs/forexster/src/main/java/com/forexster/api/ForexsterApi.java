// Stand-in for the Forexster API's ForexsterApi: one user's session with the GTX venue named by the properties
// forexster.serverUrl, forexster.username and forexster.password (a GtxServer of this process).
package com.forexster.api;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class ForexsterApi {
    private final String appName;
    private final String serverUrl;
    private final String username;
    private final String password;
    private final List<ConnectionStatusListener> statusListeners = new CopyOnWriteArrayList<ConnectionStatusListener>();
    final List<TradeListener> tradeListeners = new CopyOnWriteArrayList<TradeListener>();
    private final FirmFeedApiFactory firmFeedFactory = new FirmFeedApiFactory(this);
    private volatile GtxServer venue;
    private volatile ConnectionStatus status = new ConnectionStatus(false, 0, 0, 0, null);

    private ForexsterApi(String appName, String serverUrl, String username, String password) {
        this.appName = appName;
        this.serverUrl = serverUrl;
        this.username = username;
        this.password = password;
    }

    public static ForexsterApi createInstance(String appName, Properties props) throws ApiException {
        for (String key : new String[] { "forexster.serverUrl", "forexster.username", "forexster.password" }) {
            if (props.getProperty(key) == null || props.getProperty(key).trim().isEmpty()) {
                throw new ApiException("Property " + key + " is not set");
            }
        }
        return new ForexsterApi(appName, props.getProperty("forexster.serverUrl"), props.getProperty("forexster.username"),
            props.getProperty("forexster.password"));
    }

    public String getAppName() {
        return appName;
    }

    String getUsername() {
        return username;
    }

    public void addConnectionStatusListener(ConnectionStatusListener listener) {
        statusListeners.add(listener);
    }

    public FirmFeedApiFactory getFirmFeedApiFactory() {
        return firmFeedFactory;
    }

    public ConnectionStatus getConnectionStatus() {
        return status;
    }

    /** Logs in to the venue; false when there is none at the URL or it refuses the user. */
    public synchronized boolean connect() {
        if (venue != null) {
            return true;
        }
        GtxServer server = GtxServer.lookup(serverUrl);
        String refusal = server == null ? "No GTX server at " + serverUrl : server.login(this, username, password);
        if (refusal != null) {
            setStatus(new ConnectionStatus(false, 0, 0, 0, new ApiException(refusal)));
            return false;
        }
        venue = server;
        setStatus(new ConnectionStatus(true, 0, 1, 0, null));
        return true;
    }

    public synchronized void disconnect() {
        if (venue != null) {
            venue.logout(this);
            venue = null;
            setStatus(new ConnectionStatus(false, 0, 0, 0, null));
        }
    }

    /** The venue closed the session. */
    synchronized void lost(String cause) {
        venue = null;
        setStatus(new ConnectionStatus(false, 0, 0, 0, new ApiException(cause)));
    }

    private void setStatus(ConnectionStatus s) {
        ConnectionStatus prev = status;
        status = s;
        if (prev.isConnected() != s.isConnected() || s.getDisconnectCause() != null) {
            for (ConnectionStatusListener l : statusListeners) {
                l.connectionStatusChanged(this, prev, s);
            }
        }
    }

    GtxServer venue() {
        GtxServer v = venue;
        if (v == null) {
            throw new IllegalStateException("Not connected to GTX server " + serverUrl);
        }
        return v;
    }

    private GtxServer connected() throws ApiException {
        GtxServer v = venue;
        if (v == null) {
            throw new ApiException("Not connected to GTX server " + serverUrl);
        }
        return v;
    }

    /** Sends an order and waits for the venue to take it; returns its GTX order ID. */
    public String sendOrder(String symbol, String side, BigDecimal qty, BigDecimal cashQty, BigDecimal limitPx, String props)
        throws ApiException {
        return connected().placeOrder(this, symbol, side, qty, cashQty, limitPx, FIXCompatibleProperties.parse(props), null);
    }

    /** Sends an order; the listener hears what becomes of it. */
    public void sendOrder(final String symbol, final String side, final BigDecimal qty, final BigDecimal cashQty,
        final BigDecimal limitPx, String props, final OrderListener listener) throws ApiException {
        final GtxServer v = connected();
        final FIXCompatibleProperties p = FIXCompatibleProperties.parse(props);
        Thread t = new Thread(() -> {
            try {
                v.placeOrder(this, symbol, side, qty, cashQty, limitPx, p, listener);
            } catch (ApiException e) {
                listener.orderFrozen(this, symbol, side, qty, cashQty, limitPx, p, null, e.getMessage());
            }
        }, "GTX order");
        t.setDaemon(true);
        t.start();
    }

    public void cancel(String orderID) throws ApiException {
        connected().cancel(this, orderID);
    }

    public void cancelAll() {
        GtxServer v = venue;
        if (v != null) {
            v.cancelAll(this);
        }
    }

    /** Whether the order is still active; its trades are added to reports when that is not null. */
    public boolean orderStatus(String orderID, List<ExecutionReport> reports) throws ApiException {
        return connected().orderStatus(this, orderID, reports);
    }

    /** The session's trades after the sequence number. */
    public ExecutionReport[] downloadTrades(long afterSequenceNumber) throws ApiException {
        List<ExecutionReport> out = new ArrayList<ExecutionReport>();
        for (ExecutionReport r : connected().trades(this)) {
            if (r.getSequenceNumber() > afterSequenceNumber) {
                out.add(r);
            }
        }
        return out.toArray(new ExecutionReport[0]);
    }

    /** The session's trades of a trade date, yyyyMMdd. */
    public ExecutionReport[] downloadTrades(String tradeDate) throws ApiException {
        if (tradeDate == null || !tradeDate.matches("\\d{8}")) {
            throw new ApiException("Trade date must be yyyyMMdd: " + tradeDate);
        }
        String iso = tradeDate.substring(0, 4) + "-" + tradeDate.substring(4, 6) + "-" + tradeDate.substring(6);
        List<ExecutionReport> out = new ArrayList<ExecutionReport>();
        for (ExecutionReport r : connected().trades(this)) {
            if (iso.equals(r.getTradeDate())) {
                out.add(r);
            }
        }
        return out.toArray(new ExecutionReport[0]);
    }

    public void addMarketDataListener(String symbol, String bookProperties, MarketDataListener listener) throws ApiException {
        connected().addMarketDataListener(this, symbol, bookProperties, listener);
    }

    public void removeMarketDataListener(String symbol, String bookProperties, MarketDataListener listener) throws ApiException {
        connected().removeMarketDataListener(symbol, bookProperties, listener);
    }

    /** Trades after lastSequenceNumber come at once (bulkLoad), then each new one. */
    public void addTradeListener(long lastSequenceNumber, TradeListener listener) {
        GtxServer v = venue();
        tradeListeners.add(listener);
        for (ExecutionReport r : v.trades(this)) {
            if (r.getSequenceNumber() > lastSequenceNumber) {
                listener.tradeReported(this, r, true);
            }
        }
    }

    public void removeTradeListener(TradeListener listener) {
        tradeListeners.remove(listener);
    }
}

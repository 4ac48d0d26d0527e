// Stand-in for the GAIN GTX venue that the Forexster API reaches: in this process, found by its server URL. It keeps
// users, the markets and their books (which it sends to market data listeners), matches orders against the books
// (trades get sequence numbers and go to the session's trade listeners), and lets takers execute against makers'
// firm feeds (execution reports wait for the maker's acknowledgement).
package com.forexster.api;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GtxServer implements AutoCloseable {
    private static final Map<String, GtxServer> SERVERS = new ConcurrentHashMap<String, GtxServer>();

    private final String url;
    private final Map<String, String[]> users = new ConcurrentHashMap<String, String[]>(); // user -> password, firm
    private final List<ForexsterApi> sessions = new CopyOnWriteArrayList<ForexsterApi>();
    private final Map<String, MarketParameters> markets = new ConcurrentHashMap<String, MarketParameters>();
    private final Map<String, List<MarketDataEntry>> books = new ConcurrentHashMap<String, List<MarketDataEntry>>();
    private final List<Object[]> mdListeners = new CopyOnWriteArrayList<Object[]>(); // api, symbol, props, listener
    private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
    private final List<ExecutionReport> trades = new ArrayList<ExecutionReport>();
    private final List<FirmFeedApi> feeds = new CopyOnWriteArrayList<FirmFeedApi>();
    private final Set<Long> unacknowledged = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
    private long sequence;
    private int nextOrder;

    private static final class Order {
        final String id;
        final ForexsterApi owner;
        final String symbol;
        final String side;
        final BigDecimal qty;
        final BigDecimal cashQty;
        final BigDecimal px;
        final FIXCompatibleProperties props;
        boolean active = true;
        final List<ExecutionReport> fills = new ArrayList<ExecutionReport>();

        Order(String id, ForexsterApi owner, String symbol, String side, BigDecimal qty, BigDecimal cashQty, BigDecimal px,
            FIXCompatibleProperties props) {
            this.id = id;
            this.owner = owner;
            this.symbol = symbol;
            this.side = side;
            this.qty = qty;
            this.cashQty = cashQty;
            this.px = px;
            this.props = props;
        }
    }

    public GtxServer(String url) {
        this.url = url;
        SERVERS.put(url, this);
    }

    static GtxServer lookup(String url) {
        return SERVERS.get(url);
    }

    public void addUser(String user, String password, String firm) {
        users.put(user, new String[] { password, firm });
    }

    public void addMarket(MarketParameters params) {
        markets.put(params.getSymbol(), params);
        books.put(params.getSymbol(), new ArrayList<MarketDataEntry>());
    }

    /** Replaces the book of a market and sends it to its listeners. */
    public void setBook(String symbol, List<MarketDataEntry> entries) {
        synchronized (this) {
            books.put(symbol, new ArrayList<MarketDataEntry>(entries));
        }
        publish(symbol);
    }

    /** Sessions logged in now. */
    public int sessionCount() {
        return sessions.size();
    }

    /** Ends every session, as a venue restart would. */
    public void dropSessions() {
        for (ForexsterApi s : sessions) {
            sessions.remove(s);
            s.lost("Connection to " + url + " lost");
        }
    }

    @Override
    public void close() {
        SERVERS.remove(url);
        dropSessions();
    }

    String login(ForexsterApi api, String user, String password) {
        String[] u = users.get(user);
        if (u == null || !u[0].equals(password)) {
            return "Login refused for user " + user;
        }
        sessions.add(api);
        return null;
    }

    void logout(ForexsterApi api) {
        sessions.remove(api);
        mdListeners.removeIf(l -> l[0] == api);
        feeds.removeIf(f -> f.api == api);
    }

    private String firmOf(ForexsterApi api) {
        String[] u = users.get(api.getUsername());
        return u == null ? null : u[1];
    }

    void addMarketDataListener(ForexsterApi api, String symbol, String props, MarketDataListener l) throws ApiException {
        if (!markets.containsKey(symbol)) {
            throw new ApiException("Unknown symbol " + symbol);
        }
        mdListeners.add(new Object[] { api, symbol, props, l });
        send(api, symbol, props, l);
    }

    void removeMarketDataListener(String symbol, String props, MarketDataListener l) throws ApiException {
        if (!mdListeners.removeIf(e -> e[3] == l && symbol.equals(e[1]) && java.util.Objects.equals(props, e[2]))) {
            throw new ApiException("No market data listener for " + symbol);
        }
    }

    private void publish(String symbol) {
        for (Object[] e : mdListeners) {
            if (symbol.equals(e[1])) {
                send((ForexsterApi) e[0], symbol, (String) e[2], (MarketDataListener) e[3]);
            }
        }
    }

    private void send(ForexsterApi api, String symbol, String props, MarketDataListener l) {
        List<MarketDataEntry> book;
        synchronized (this) {
            book = new ArrayList<MarketDataEntry>(books.get(symbol));
        }
        l.marketDataChanged(api, symbol, props, markets.get(symbol).forViewer(firmOf(api), api.getUsername()), book);
    }

    /** Places an order; it trades at once against the best entry of the other side that covers it, else rests. */
    String placeOrder(ForexsterApi api, String symbol, String side, BigDecimal qty, BigDecimal cashQty, BigDecimal px,
        FIXCompatibleProperties props, OrderListener listener) throws ApiException {
        if (!markets.containsKey(symbol)) {
            throw new ApiException("Unknown symbol " + symbol);
        }
        if (props.getDefiniteProblems() != null) {
            throw new ApiException("Bad order properties: " + props.getDefiniteProblems());
        }
        boolean buy = "BUY".equalsIgnoreCase(side);
        Order o;
        ExecutionReport fill = null;
        synchronized (this) {
            o = new Order("GTX-" + (++nextOrder), api, symbol, side, qty, cashQty, px, props);
            orders.put(o.id, o);
            MarketDataEntry best = null;
            for (MarketDataEntry e : books.get(symbol)) {
                if (e.getSide() != (buy ? MarketDataEntry.OFFER_SIDE : MarketDataEntry.BID_SIDE)) {
                    continue;
                }
                if (px != null && (buy ? e.getPrice().compareTo(px) > 0 : e.getPrice().compareTo(px) < 0)) {
                    continue;
                }
                BigDecimal amount = qty != null ? qty : cashQty.divide(e.getPrice(), MathContext.DECIMAL64);
                if (e.getSize().compareTo(amount) < 0) {
                    continue;
                }
                if (best == null || (buy ? e.getPrice().compareTo(best.getPrice()) < 0 : e.getPrice().compareTo(best.getPrice()) > 0)) {
                    best = e;
                }
            }
            if (best != null) {
                books.get(symbol).remove(best);
                BigDecimal amount = qty != null ? qty : cashQty.divide(best.getPrice(), MathContext.DECIMAL64);
                fill = report(symbol, buy, amount, best.getPrice(), firmOf(api), best.getEnteringFirmName());
                fill.ourOrderID = o.id;
                fill.otherOrderID = best.getOrderID();
                fill.ourOrderProperties = props;
                o.fills.add(fill);
                o.active = false;
                trades.add(fill);
                fill.venue = this;
            }
        }
        if (listener != null) {
            listener.orderAccepted(api, symbol, side, qty, cashQty, px, props, o.id);
        }
        if (fill != null) {
            publish(symbol);
            for (TradeListener l : api.tradeListeners) {
                l.tradeReported(api, fill, false);
            }
            if (listener != null) {
                Set<String> ids = new LinkedHashSet<String>();
                ids.add(fill.getTradeID());
                listener.orderMatched(api, symbol, side, qty, cashQty, px, props, o.id, ids, fill.getAmount(),
                    fill.getCounterAmount(), fill.getRate());
            }
        }
        return o.id;
    }

    private ExecutionReport report(String symbol, boolean buying, BigDecimal amount, BigDecimal rate, String ourFirm,
        String otherFirm) {
        ExecutionReport r = new ExecutionReport();
        r.sequenceNumber = ++sequence;
        r.tradeID = "T-" + r.sequenceNumber;
        r.symbol = symbol;
        r.buying = buying;
        r.spot = true;
        r.amount = amount;
        r.counterAmount = amount.multiply(rate);
        r.rate = rate;
        r.spotRate = rate;
        r.tradeDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        r.spotDate = markets.get(symbol).getValueDate();
        r.ourPartyID = ourFirm;
        r.counterPartyID = otherFirm;
        Map<FIXPartyRole, String> parties = new EnumMap<FIXPartyRole, String>(FIXPartyRole.class);
        parties.put(FIXPartyRole.EXECUTING_FIRM, ourFirm);
        parties.put(FIXPartyRole.CONTRA_FIRM, otherFirm);
        r.parties = parties;
        return r;
    }

    synchronized void cancel(ForexsterApi api, String orderID) throws ApiException {
        Order o = orders.get(orderID);
        if (o == null || o.owner != api || !o.active) {
            throw new ApiException("No active order " + orderID);
        }
        o.active = false;
    }

    synchronized void cancelAll(ForexsterApi api) {
        for (Order o : orders.values()) {
            if (o.owner == api) {
                o.active = false;
            }
        }
    }

    synchronized boolean orderStatus(ForexsterApi api, String orderID, List<ExecutionReport> reports) throws ApiException {
        Order o = orders.get(orderID);
        if (o == null || o.owner != api) {
            throw new ApiException("Unknown order " + orderID);
        }
        if (reports != null) {
            reports.addAll(o.fills);
        }
        return o.active;
    }

    /** The trades of the session's orders, in sequence. */
    synchronized List<ExecutionReport> trades(ForexsterApi api) {
        List<ExecutionReport> out = new ArrayList<ExecutionReport>();
        for (Order o : orders.values()) {
            if (o.owner == api) {
                out.addAll(o.fills);
            }
        }
        out.sort((a, b) -> Long.compare(a.getSequenceNumber(), b.getSequenceNumber()));
        return out;
    }

    void addFeed(FirmFeedApi feed) {
        feeds.add(feed);
    }

    void removeFeed(FirmFeedApi feed) {
        feeds.remove(feed);
    }

    /** The live feed of a maker for symbol and key, or null. */
    public FirmFeedApi feed(String symbol, int key) {
        for (FirmFeedApi f : feeds) {
            if (f.symbol.equals(symbol) && f.key == key && !f.disposed) {
                return f;
            }
        }
        return null;
    }

    /**
     * A taker buys amount from the maker's feed at the price of the first tier that covers it; the maker's handler
     * gets the execution report. Returns null (no trade) when there is no such feed or tier, or the maker's master
     * switch is off.
     */
    public ExecutionReport executeOnFeed(String symbol, int key, BigDecimal amount, String takerFirm) {
        FirmFeedApi f = feed(symbol, key);
        if (f == null || !f.api.getFirmFeedApiFactory().isMasterSwitchEnabled()) {
            return null;
        }
        List<BigDecimal> sizes = f.getSizes();
        List<BigDecimal> prices = f.getPrices();
        ExecutionReport r = null;
        synchronized (this) {
            for (int i = 0; i < sizes.size(); ++i) {
                if (sizes.get(i).compareTo(amount) >= 0) {
                    r = report(symbol, false, amount, prices.get(i), firmOf(f.api), takerFirm);
                    if (f.valueDate != null && f.valueDate.matches("\\d{8}")) {
                        // the feed's value date, yyyyMMdd
                        r.spotDate = f.valueDate.substring(0, 4) + "-" + f.valueDate.substring(4, 6) + "-" + f.valueDate.substring(6);
                    }
                    r.venue = this;
                    unacknowledged.add(r.getSequenceNumber());
                    break;
                }
            }
        }
        if (r != null) {
            f.handler.onExecution(f, r, false);
        }
        return r;
    }

    void acknowledge(ExecutionReport r) {
        unacknowledged.remove(r.getSequenceNumber());
    }

    public boolean isAcknowledged(long sequenceNumber) {
        return !unacknowledged.contains(sequenceNumber);
    }
}

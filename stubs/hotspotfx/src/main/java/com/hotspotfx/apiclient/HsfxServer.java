// Stand-in for the Hotspot FX ECN that the API's clients log in to: in this process, found by port on this machine.
// It keeps users, tradeable pairs, resting prices per pair (its own market maker "HSFX-MM" and the users'), matches
// aggressive orders into trades, keeps conditional orders with their history, trade acknowledgements and
// heartbeats, and sends each session what it subscribed to.
package com.hotspotfx.apiclient;

import com.hotspotfx.message.HeartBeat;
import com.hotspotfx.message.HsfxException;
import com.hotspotfx.message.Market;
import com.hotspotfx.message.OrderHist;
import com.hotspotfx.message.Orders;
import com.hotspotfx.message.Price;
import com.hotspotfx.message.PriceAck;
import com.hotspotfx.message.PriceCan;
import com.hotspotfx.message.Ticker;
import com.hotspotfx.message.Trade;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class HsfxServer implements AutoCloseable {
    public static final String MARKET_MAKER = "HSFX-MM";
    private static final Map<Integer, HsfxServer> SERVERS = new ConcurrentHashMap<Integer, HsfxServer>();

    private final int port;
    private final Map<String, String[]> users = new ConcurrentHashMap<String, String[]>(); // password, name, short name
    private final Map<String, CurrencyPair> pairs = new LinkedHashMap<String, CurrencyPair>();
    private final List<LLHsfxClient> sessions = new CopyOnWriteArrayList<LLHsfxClient>();
    private final Map<String, List<Resting>> books = new LinkedHashMap<String, List<Resting>>();
    private final List<Trade> trades = new ArrayList<Trade>();
    private final Map<String, Long> tradeTimes = new LinkedHashMap<String, Long>();
    private final Map<String, String> tradeAcks = new ConcurrentHashMap<String, String>();
    private final Map<String, List<Orders>> orders = new LinkedHashMap<String, List<Orders>>();
    private final Thread heartbeats;
    private int next;
    private long seq;

    static final class Resting {
        String requestId;
        String owner;
        String ccy;
        boolean bid;
        double price;
        double amount;
        boolean partialFillable;
        double minTradeSize;
        String extId;
    }

    public HsfxServer(int port) {
        this.port = port;
        SERVERS.put(port, this);
        heartbeats = new Thread(() -> {
            while (SERVERS.get(port) == this) {
                for (LLHsfxClient s : sessions) {
                    if (s.getHeartBeatSubscriptionFlag()) {
                        HeartBeat hb = new HeartBeat();
                        hb.timestamp = System.currentTimeMillis();
                        s.deliver(hb);
                    }
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "HSFX heartbeats " + port);
        heartbeats.setDaemon(true);
        heartbeats.start();
    }

    /** The ECN at host:port, when host is this machine. */
    static HsfxServer at(String host, int port) throws HsfxException {
        HsfxServer s = SERVERS.get(port);
        try {
            if (s != null && InetAddress.getByName(host).isLoopbackAddress()) {
                return s;
            }
        } catch (java.net.UnknownHostException e) {
            // not available
        }
        throw new HsfxException("Server is not available: " + host + ":" + port);
    }

    public void addUser(String user, String password, String name, String shortName) {
        users.put(user, new String[] { password, name, shortName });
    }

    public synchronized void addCurrencyPair(String ccypair) {
        pairs.put(ccypair, new CurrencyPair(ccypair.substring(0, 3), ccypair.substring(4)));
        books.put(ccypair, new ArrayList<Resting>());
    }

    /** Sessions logged in now. */
    public int sessionCount() {
        return sessions.size();
    }

    /** Ends every session, as a restart of the ECN would. */
    public void dropSessions() {
        for (LLHsfxClient s : sessions) {
            s.lost();
        }
        sessions.clear();
    }

    @Override
    public void close() {
        SERVERS.remove(port);
        heartbeats.interrupt();
        dropSessions();
    }

    void login(LLHsfxClient s, String user, String password) throws HsfxException {
        String[] u = users.get(user);
        if (u == null || !u[0].equals(password)) {
            throw new HsfxException("Login failed for user " + user);
        }
        sessions.add(s);
    }

    void logout(LLHsfxClient s) {
        sessions.remove(s);
    }

    synchronized CurrencyPair[] tradeable() {
        return pairs.values().toArray(new CurrencyPair[0]);
    }

    synchronized void checkPair(String ccypair) throws HsfxException {
        if (!pairs.containsKey(ccypair)) {
            throw new HsfxException("Unknown currency pair " + ccypair);
        }
    }

    private synchronized String nextId(String prefix) {
        return prefix + (++next);
    }

    private LLHsfxClient session(String user) {
        for (LLHsfxClient s : sessions) {
            if (s.userId().equals(user)) {
                return s;
            }
        }
        return null;
    }

    /** The ECN's market maker rests a price; returns its request ID. */
    public String post(String ccypair, boolean bid, double price, double amount) throws HsfxException {
        return rest(MARKET_MAKER, ccypair, bid, price, amount, false, 0, null);
    }

    String rest(String owner, String ccypair, boolean bid, double price, double amount, boolean partialFillable,
        double minTradeSize, String extId) throws HsfxException {
        checkPair(ccypair);
        if (!(price > 0) || !(amount > 0)) {
            throw new HsfxException("Price and amount must be positive");
        }
        Resting r = new Resting();
        r.requestId = nextId("R-");
        r.owner = owner;
        r.ccy = ccypair;
        r.bid = bid;
        r.price = price;
        r.amount = amount;
        r.partialFillable = partialFillable;
        r.minTradeSize = minTradeSize;
        r.extId = extId;
        Price p;
        synchronized (this) {
            books.get(ccypair).add(r);
            p = price(ccypair, bid, price, amount, 1);
            p.seq = ++seq;
        }
        ack(owner, r.requestId, 0);
        for (LLHsfxClient s : sessions) {
            if (s.isSubscribed(ccypair)) {
                s.deliver(p);
            }
        }
        publish(ccypair);
        return r.requestId;
    }

    private static Price price(String ccypair, boolean bid, double price, double quantity, int numReqs) {
        Price p = new Price();
        p.currpair = ccypair;
        p.bidOffer = bid ? 1 : 2;
        p.price = price;
        p.quantity = quantity;
        p.numReqs = numReqs;
        p.bankinfo = new String[0];
        p.collatinfo = new String[0];
        return p;
    }

    private void ack(String user, String requestId, int status) {
        LLHsfxClient s = session(user);
        if (s != null) {
            PriceAck a = new PriceAck();
            a.requestId = requestId;
            a.userId = user;
            a.status = status;
            s.deliver(a);
        }
    }

    /** Sends the book of the pair (price levels, best first) to its subscribers. */
    void publish(String ccypair) {
        for (LLHsfxClient s : sessions) {
            if (s.isSubscribed(ccypair)) {
                s.deliver(market(ccypair, s.getBestBidOfferOnlyFlag(), s.minMDSizeValue()));
            }
        }
    }

    private synchronized Market market(String ccypair, boolean bboOnly, double minSize) {
        TreeMap<Double, double[]> bids = new TreeMap<Double, double[]>(java.util.Collections.reverseOrder());
        TreeMap<Double, double[]> offers = new TreeMap<Double, double[]>();
        for (Resting r : books.get(ccypair)) {
            double[] level = (r.bid ? bids : offers).computeIfAbsent(r.price, k -> new double[2]);
            level[0] += r.amount;
            level[1]++;
        }
        Market m = new Market();
        m.currpair = ccypair;
        m.bids = levels(ccypair, true, bids, bboOnly, minSize);
        m.offers = levels(ccypair, false, offers, bboOnly, minSize);
        m.numBids = m.bids.length;
        m.numOffers = m.offers.length;
        return m;
    }

    private static Price[] levels(String ccypair, boolean bid, TreeMap<Double, double[]> side, boolean bboOnly, double minSize) {
        List<Price> out = new ArrayList<Price>();
        for (Map.Entry<Double, double[]> e : side.entrySet()) {
            if (e.getValue()[0] >= minSize) {
                out.add(price(ccypair, bid, e.getKey(), e.getValue()[0], (int) e.getValue()[1]));
                if (bboOnly) {
                    break;
                }
            }
        }
        return out.toArray(new Price[0]);
    }

    /**
     * An aggressive buy or sell: it takes the best prices of the other side at limitPrice or better (any price when
     * NaN) up to amount, each fill at least minTradeSize. The aggressor's ack has status 0 when anything traded,
     * else 1.
     */
    String aggress(LLHsfxClient s, String ccypair, boolean buy, double limitPrice, double amount, double minTradeSize)
        throws HsfxException {
        checkPair(ccypair);
        if (!(amount > 0)) {
            throw new HsfxException("Amount must be positive");
        }
        String requestId = nextId("R-");
        List<Trade> done = new ArrayList<Trade>();
        synchronized (this) {
            double remaining = amount;
            while (remaining > 0) {
                Resting best = null;
                for (Resting r : books.get(ccypair)) {
                    if (r.bid == buy || r.owner.equals(s.userId())) {
                        continue;
                    }
                    if (!Double.isNaN(limitPrice) && (buy ? r.price > limitPrice : r.price < limitPrice)) {
                        continue;
                    }
                    if (Math.min(remaining, r.amount) < Math.max(minTradeSize, r.minTradeSize)) {
                        continue;
                    }
                    if (best == null || (buy ? r.price < best.price : r.price > best.price)) {
                        best = r;
                    }
                }
                if (best == null) {
                    break;
                }
                double fill = Math.min(remaining, best.amount);
                best.amount -= fill;
                remaining -= fill;
                if (best.amount <= 0) {
                    books.get(ccypair).remove(best);
                }
                done.add(trade(best, s, requestId, buy, fill));
            }
        }
        ack(s.userId(), requestId, done.isEmpty() ? 1 : 0);
        for (Trade t : done) {
            deliverTrade(t);
        }
        if (!done.isEmpty()) {
            publish(ccypair);
        }
        return requestId;
    }

    private Trade trade(Resting maker, LLHsfxClient taker, String takerRequestId, boolean takerBuys, double fill) {
        Date now = new Date();
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        Trade t = new Trade();
        t.tradeId = nextId("T-");
        t.tradeType = maker.partialFillable ? Trade.TYPE_PARTIAL_FILLABLE : Trade.TYPE_REGULAR;
        t.aggressor = 2;
        t.ccy1 = maker.ccy.substring(0, 3);
        t.ccy2 = maker.ccy.substring(4);
        t.dealtCcy = t.ccy1;
        t.price = maker.price;
        t.quantity1 = fill;
        t.quantity2 = fill * maker.price;
        t.bidFullMatched = maker.bid ? maker.amount <= 0 : true;
        t.offerFullMatched = maker.bid ? true : maker.amount <= 0;
        String[] m = users.get(maker.owner);
        t.cpty1LoginId = maker.owner;
        t.cpty1Name = m == null ? maker.owner : m[1];
        t.cpty1ShortName = m == null ? maker.owner : m[2];
        t.cpty1RequestId = maker.requestId;
        String[] a = users.get(taker.userId());
        t.cpty2LoginId = taker.userId();
        t.cpty2Name = a[1];
        t.cpty2ShortName = a[2];
        t.cpty2RequestId = takerRequestId;
        t.extPriceID = maker.extId;
        t.tradeDate = day.format(now);
        t.valueDate = day.format(new Date(now.getTime() + 2 * 86400000L));
        t.trantime = time.format(now);
        trades.add(t);
        tradeTimes.put(t.tradeId, System.currentTimeMillis());
        return t;
    }

    private void deliverTrade(Trade t) {
        for (LLHsfxClient s : sessions) {
            if (s.userId().equals(t.cpty1LoginId) || s.userId().equals(t.cpty2LoginId)) {
                s.deliver(t);
            }
        }
        Ticker tk = new Ticker();
        tk.ccy = t.ccy1 + "/" + t.ccy2;
        tk.rate = t.price;
        tk.transtime = t.trantime;
        tk.action = t.aggressor == 2 && t.offerFullMatched ? 1 : 2;
        tk.dollarAction = (int) Math.round(t.quantity1 / 1000000);
        for (LLHsfxClient s : sessions) {
            if (s.isSubscribed(tk.ccy)) {
                s.deliver(tk);
            }
        }
    }

    /** Cancels a resting price of the user. */
    void cancel(String user, String requestId) throws HsfxException {
        Resting found = null;
        synchronized (this) {
            for (List<Resting> book : books.values()) {
                for (Resting r : book) {
                    if (r.requestId.equals(requestId) && r.owner.equals(user)) {
                        found = r;
                    }
                }
            }
            if (found == null) {
                throw new HsfxException("No price with request ID " + requestId);
            }
            books.get(found.ccy).remove(found);
        }
        cancelled(found);
        publish(found.ccy);
    }

    private void cancelled(Resting r) {
        LLHsfxClient s = session(r.owner);
        if (s != null) {
            PriceCan c = new PriceCan();
            c.currPair = r.ccy;
            c.userId = r.owner;
            c.requestId = r.requestId;
            s.deliver(c);
        }
    }

    /** Cancels the user's prices, of one pair or (null) all. */
    void cancelAll(String user, String ccypair) {
        List<Resting> gone = new ArrayList<Resting>();
        synchronized (this) {
            for (List<Resting> book : books.values()) {
                for (Resting r : new ArrayList<Resting>(book)) {
                    if (r.owner.equals(user) && (ccypair == null || ccypair.equals(r.ccy))) {
                        book.remove(r);
                        gone.add(r);
                    }
                }
            }
        }
        for (Resting r : gone) {
            cancelled(r);
            publish(r.ccy);
        }
    }

    /** A conditional order (S/L, T/P or OCO); its states go to the user as Orders messages. */
    String order(LLHsfxClient s, String ccypair, String side, double amount, double rate, String orderType, String comments)
        throws HsfxException {
        checkPair(ccypair);
        if (!"S/L".equals(orderType) && !"T/P".equals(orderType) && !"OCO".equals(orderType)) {
            throw new HsfxException("Unknown order type " + orderType);
        }
        Orders o = new Orders();
        o.orderId = nextId("O-");
        o.userId = s.userId();
        o.currency = ccypair;
        o.side = side;
        o.amount = amount;
        o.rate = rate;
        o.orderType = orderType;
        o.comm = comments;
        o.status = "Accepted";
        o.msg = "Order accepted";
        synchronized (this) {
            List<Orders> h = new ArrayList<Orders>();
            h.add(o.copy());
            orders.put(o.orderId, h);
        }
        s.deliver(o);
        return o.orderId;
    }

    void cancelOrder(LLHsfxClient s, String orderId) throws HsfxException {
        Orders o;
        synchronized (this) {
            List<Orders> h = orders.get(orderId);
            if (h == null || !h.get(0).userId.equals(s.userId())) {
                throw new HsfxException("No order " + orderId);
            }
            Orders last = h.get(h.size() - 1);
            if (!"Accepted".equals(last.status)) {
                throw new HsfxException("Order " + orderId + " is " + last.status);
            }
            o = last.copy();
            o.status = "Cancelled";
            o.msg = "Order cancelled";
            h.add(o.copy());
        }
        s.deliver(o);
    }

    void orderHistory(LLHsfxClient s, String orderId) throws HsfxException {
        OrderHist hist = new OrderHist();
        synchronized (this) {
            List<Orders> h = orders.get(orderId);
            if (h == null || !h.get(0).userId.equals(s.userId())) {
                throw new HsfxException("No order " + orderId);
            }
            hist.orderId = orderId;
            hist.orderHist = h.toArray(new Orders[0]);
        }
        s.deliver(hist);
    }

    /** The user's trades done before time (epoch ms), or all with Long.MAX_VALUE. */
    synchronized Trade[] trades(String user, long before) {
        List<Trade> out = new ArrayList<Trade>();
        for (Trade t : trades) {
            if ((user.equals(t.cpty1LoginId) || user.equals(t.cpty2LoginId)) && tradeTimes.get(t.tradeId) < before) {
                out.add(t);
            }
        }
        return out.toArray(new Trade[0]);
    }

    /** The user's trades from tradeId1 to tradeId2 (null: to the last). */
    synchronized Trade[] trades(String user, String tradeId1, String tradeId2) throws HsfxException {
        int from = tradeIndex(tradeId1);
        int to = tradeId2 == null ? trades.size() - 1 : tradeIndex(tradeId2);
        List<Trade> out = new ArrayList<Trade>();
        for (int i = from; i <= to; ++i) {
            Trade t = trades.get(i);
            if (user.equals(t.cpty1LoginId) || user.equals(t.cpty2LoginId)) {
                out.add(t);
            }
        }
        return out.toArray(new Trade[0]);
    }

    private int tradeIndex(String tradeId) throws HsfxException {
        for (int i = 0; i < trades.size(); ++i) {
            if (trades.get(i).tradeId.equals(tradeId)) {
                return i;
            }
        }
        throw new HsfxException("No trade " + tradeId);
    }

    /** The maker's answer to a partially fillable trade: "ACK", "ACK <qty>" or "NAK". */
    synchronized void answer(String user, String tradeId, String answer) throws HsfxException {
        Trade t = trades.get(tradeIndex(tradeId));
        if (!user.equals(t.cpty1LoginId) || t.tradeType != Trade.TYPE_PARTIAL_FILLABLE) {
            throw new HsfxException("Trade " + tradeId + " awaits no answer from " + user);
        }
        if (tradeAcks.containsKey(tradeId)) {
            throw new HsfxException("Trade " + tradeId + " was answered already");
        }
        tradeAcks.put(tradeId, answer);
    }

    /** The maker's answer to a partially fillable trade, or null. */
    public String tradeAnswer(String tradeId) {
        return tradeAcks.get(tradeId);
    }

    /** Every trade done, in order. */
    public synchronized List<Trade> trades() {
        return new ArrayList<Trade>(trades);
    }

    synchronized void averaging(String user, String[] tradeIds) throws HsfxException {
        for (String id : tradeIds) {
            Trade t = trades.get(tradeIndex(id));
            if (!user.equals(t.cpty1LoginId) && !user.equals(t.cpty2LoginId)) {
                throw new HsfxException("Trade " + id + " is not a trade of " + user);
            }
        }
        double qty = 0;
        double value = 0;
        for (String id : tradeIds) {
            Trade t = trades.get(tradeIndex(id));
            qty += t.quantity1;
            value += t.quantity2;
        }
        for (String id : tradeIds) {
            tradeAcks.putIfAbsent(id, "AVERAGED " + (qty == 0 ? 0 : value / qty));
        }
    }
}

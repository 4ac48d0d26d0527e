// Stand-in for the Hotspot FX API's LLHsfxClient: one user's session with the ECN at server:port (an HsfxServer of
// this process on this machine). Messages for the session wait in its queue until its thread hands them to the
// listener; requests go to the ECN at once.
package com.hotspotfx.apiclient;

import com.hotspotfx.message.HsfxException;
import com.hotspotfx.message.HsfxMessage;
import com.hotspotfx.message.Quote;
import com.hotspotfx.message.Trade;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class LLHsfxClient implements HsfxClient {
    public static final String VERSION = "HSFX API stand-in 1.0";

    private volatile HsfxServer server;
    private volatile HsfxMsgListener listener;
    private String userId;
    private long loginTime;
    private final LinkedBlockingQueue<HsfxMessage> inbound = new LinkedBlockingQueue<HsfxMessage>();
    private final Set<String> subscriptions = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private volatile boolean subscribedToAll;
    private volatile boolean bboOnly;
    private volatile boolean heartBeats;
    private volatile double minMDSize;

    public LLHsfxClient(String server, int port, String username, String password, HsfxMsgListener listener)
        throws HsfxException {
        this.listener = listener;
        Thread t = new Thread(this::dispatch, "HSFX client " + username);
        t.setDaemon(true);
        t.start();
        connect(server, port, username, password);
    }

    private void dispatch() {
        while (true) {
            try {
                HsfxMessage m = inbound.take();
                HsfxMsgListener l = listener;
                if (l != null) {
                    l.onMessage(m);
                }
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    void deliver(HsfxMessage m) {
        inbound.add(m);
    }

    String userId() {
        return userId;
    }

    boolean isSubscribed(String ccypair) {
        return subscribedToAll || subscriptions.contains(ccypair);
    }

    double minMDSizeValue() {
        return minMDSize;
    }

    /** The ECN ended the session. */
    void lost() {
        server = null;
    }

    public synchronized void connect(String server, int port, String username, String password) throws HsfxException {
        HsfxServer s = HsfxServer.at(server, port);
        s.login(this, username, password);
        this.userId = username;
        this.loginTime = System.currentTimeMillis();
        this.server = s;
    }

    public synchronized void disconnect() {
        HsfxServer s = server;
        if (s != null) {
            s.logout(this);
            server = null;
        }
    }

    public boolean isConnectionAlive() {
        return server != null;
    }

    private HsfxServer ecn() throws HsfxException {
        HsfxServer s = server;
        if (s == null) {
            throw new HsfxException("Not connected to the Hotspot FX server");
        }
        return s;
    }

    public String getVersion() {
        return VERSION;
    }

    public String getTradeDate() {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    public CurrencyPair[] getTradeable() {
        HsfxServer s = server;
        return s == null ? new CurrencyPair[0] : s.tradeable();
    }

    public HsfxMsgListener getMsgListener() {
        return listener;
    }

    public void setMsgListener(HsfxMsgListener msgListener) {
        this.listener = msgListener;
    }

    /** Messages received and not yet handed to the listener. */
    public long getQueueSize() {
        return inbound.size();
    }

    /** Requests not yet sent: they go to the ECN as they are made. */
    public long getOutboundQueueSize() {
        return 0;
    }

    public void receiveBestBidOfferOnly(boolean flag) {
        bboOnly = flag;
    }

    public boolean getBestBidOfferOnlyFlag() {
        return bboOnly;
    }

    public void subscribeToHeartBeat(boolean flag) {
        heartBeats = flag;
    }

    public boolean getHeartBeatSubscriptionFlag() {
        return heartBeats;
    }

    public double getMinMDSize() throws HsfxException {
        ecn();
        return minMDSize;
    }

    public void setMinMDSize(double size) throws HsfxException {
        ecn();
        if (size < 0) {
            throw new HsfxException("Minimum market data size must not be negative");
        }
        minMDSize = size;
    }

    public void subscribeTo(String ccypair) throws HsfxException {
        HsfxServer s = ecn();
        s.checkPair(ccypair);
        subscriptions.add(ccypair);
        s.publish(ccypair);
    }

    public void subscribeToAll() throws HsfxException {
        HsfxServer s = ecn();
        subscribedToAll = true;
        for (CurrencyPair p : s.tradeable()) {
            s.publish(p.toString());
        }
    }

    public void unsubscribeFrom(String ccypair) throws HsfxException {
        ecn().checkPair(ccypair);
        subscriptions.remove(ccypair);
    }

    public void unsubscribeFromAll() throws HsfxException {
        ecn();
        subscribedToAll = false;
        subscriptions.clear();
    }

    private static double number(String name, String value) throws HsfxException {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException | NullPointerException e) {
            throw new HsfxException("Invalid " + name + ": '" + value + "'");
        }
    }

    /** The amount in the pair's first currency: an amount in the second is divided by the price. */
    private static double base(String ccypair, String amount, String amountCurrency, double price) throws HsfxException {
        double a = number("amount", amount);
        return amountCurrency != null && ccypair.endsWith("/" + amountCurrency) ? a / price : a;
    }

    private String rest(String ccypair, boolean bid, String price, String amount, String amountCurrency, boolean minimumTradeSize,
        String minTradeSize, String extId) throws HsfxException {
        double p = number("price", price);
        return ecn().rest(userId, ccypair, bid, p, base(ccypair, amount, amountCurrency, p), minimumTradeSize,
            minimumTradeSize ? number("minimum trade size", minTradeSize) : 0, extId);
    }

    private String aggress(String ccypair, boolean buy, String price, String amount, String amountCurrency, boolean minimumTradeSize,
        String minTradeSize) throws HsfxException {
        double p = price == null ? Double.NaN : number("price", price);
        return ecn().aggress(this, ccypair, buy, p, Double.isNaN(p) ? number("amount", amount) : base(ccypair, amount, amountCurrency, p),
            minimumTradeSize ? number("minimum trade size", minTradeSize) : 0);
    }

    public String submitSpotBid(String ccypair, String price, String amount, String showAmount, String amountCurrency,
        boolean minimumTradeSize, String minTradeSize) throws HsfxException {
        return rest(ccypair, true, price, amount, amountCurrency, minimumTradeSize, minTradeSize, null);
    }

    public String submitSpotBid(String ccypair, String price, String amount, String showAmount, String amountCurrency)
        throws HsfxException {
        return rest(ccypair, true, price, amount, amountCurrency, false, null, null);
    }

    public String submitSpotBid(String ccypair, String price, String amount, String showAmount) throws HsfxException {
        return rest(ccypair, true, price, amount, null, false, null, null);
    }

    public String submitSpotOffer(String ccypair, String price, String amount, String showAmount, String amountCurrency,
        boolean minimumTradeSize, String minTradeSize) throws HsfxException {
        return rest(ccypair, false, price, amount, amountCurrency, minimumTradeSize, minTradeSize, null);
    }

    public String submitSpotOffer(String ccypair, String price, String amount, String showAmount, String amountCurrency)
        throws HsfxException {
        return rest(ccypair, false, price, amount, amountCurrency, false, null, null);
    }

    public String submitSpotOffer(String ccypair, String price, String amount, String amountCurrency) throws HsfxException {
        return rest(ccypair, false, price, amount, amountCurrency, false, null, null);
    }

    public String[] submitSpotBidOffer(String ccypair, String bidPrice, long bidAmount, long bidShowAmount, String offerPrice,
        long offerAmount, long offerShowAmount) throws HsfxException {
        return submitSpotBidOffer(ccypair, bidPrice, bidAmount, bidShowAmount, offerPrice, offerAmount, offerShowAmount, null);
    }

    public String[] submitSpotBidOffer(String ccypair, String bidPrice, long bidAmount, long bidShowAmount, String offerPrice,
        long offerAmount, long offerShowAmount, String externalId) throws HsfxException {
        if (number("bid price", bidPrice) >= number("offer price", offerPrice)) {
            throw new HsfxException("Bid price " + bidPrice + " must be below offer price " + offerPrice);
        }
        return new String[] { rest(ccypair, true, bidPrice, "" + bidAmount, null, false, null, externalId),
            rest(ccypair, false, offerPrice, "" + offerAmount, null, false, null, externalId) };
    }

    public String[] submitMultiwayBidOffer(String ccypair, Quote[] quotes) throws HsfxException {
        String[] ids = new String[quotes.length * 2];
        for (int i = 0; i < quotes.length; ++i) {
            String[] pair = submitSpotBidOffer(ccypair, "" + quotes[i].bidPrice, quotes[i].bidAmount, quotes[i].bidAmount,
                "" + quotes[i].offerPrice, quotes[i].offerAmount, quotes[i].offerAmount);
            ids[2 * i] = pair[0];
            ids[2 * i + 1] = pair[1];
        }
        return ids;
    }

    /** A multiway quote that the ECN cancels when it has not been replaced within idleTimeMs. */
    public String[] submitMultiwayBidOffer(final String ccypair, Quote[] quotes, long idleTimeMs) throws HsfxException {
        final String[] ids = submitMultiwayBidOffer(ccypair, quotes);
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(idleTimeMs);
                for (String id : ids) {
                    try {
                        ecn().cancel(userId, id);
                    } catch (HsfxException e) {
                        // traded or cancelled already
                    }
                }
            } catch (InterruptedException e) {
                // left standing
            }
        }, "HSFX multiway idle timer");
        t.setDaemon(true);
        t.start();
        return ids;
    }

    public void cancelMultiwayBidOffer(String ccypair) throws HsfxException {
        HsfxServer s = ecn();
        s.checkPair(ccypair);
        s.cancelAll(userId, ccypair);
    }

    public String submitSpotBuy(String ccypair, String price, String amount, boolean minimumTradeSize, String minTradeSize)
        throws HsfxException {
        return aggress(ccypair, true, price, amount, null, minimumTradeSize, minTradeSize);
    }

    public String submitSpotBuy(String ccypair, String price, String amount, String amountCurrency, boolean minimumTradeSize,
        String minTradeSize) throws HsfxException {
        return aggress(ccypair, true, price, amount, amountCurrency, minimumTradeSize, minTradeSize);
    }

    public String submitSpotBuy(String ccypair, String price, String amount, String amountCurrency) throws HsfxException {
        return aggress(ccypair, true, price, amount, amountCurrency, false, null);
    }

    public String submitSpotSell(String ccypair, String price, String amount, boolean minimumTradeSize, String minTradeSize)
        throws HsfxException {
        return aggress(ccypair, false, price, amount, null, minimumTradeSize, minTradeSize);
    }

    public String submitSpotSell(String ccypair, String price, String amount, String amountCurrency, boolean minimumTradeSize,
        String minTradeSize) throws HsfxException {
        return aggress(ccypair, false, price, amount, amountCurrency, minimumTradeSize, minTradeSize);
    }

    public String submitSpotSell(String ccypair, String price, String amount, String amountCurrency) throws HsfxException {
        return aggress(ccypair, false, price, amount, amountCurrency, false, null);
    }

    /** Buys or sells at the best prices there are. */
    public String submitMarketBuySell(String ccypair, String buySell, String amount, String amountCurrency) throws HsfxException {
        if (!"Buy".equals(buySell) && !"Sell".equals(buySell)) {
            throw new HsfxException("Invalid buy/sell: " + buySell);
        }
        return aggress(ccypair, "Buy".equals(buySell), null, amount, amountCurrency, false, null);
    }

    public String submitOrder(String ccypair, String buySell, String amount, String price, String orderType, String comments)
        throws HsfxException {
        return ecn().order(this, ccypair, buySell, number("amount", amount), number("price", price), orderType, comments);
    }

    public void cancelOrder(String orderId) throws HsfxException {
        ecn().cancelOrder(this, orderId);
    }

    public void requestOrderHistory(String orderId) throws HsfxException {
        ecn().orderHistory(this, orderId);
    }

    public void submitCancel(String requestId) throws HsfxException {
        ecn().cancel(userId, requestId);
    }

    public void submitCancelAll() throws HsfxException {
        ecn().cancelAll(userId, null);
    }

    public void submitCancelAll(String ccypair) throws HsfxException {
        HsfxServer s = ecn();
        s.checkPair(ccypair);
        s.cancelAll(userId, ccypair);
    }

    public Trade[] getAllTrades() throws HsfxException {
        return ecn().trades(userId, Long.MAX_VALUE);
    }

    /** The trades of the day done before this session logged in. */
    public Trade[] getInitTrades() throws HsfxException {
        return ecn().trades(userId, loginTime);
    }

    public Trade[] getTrades(String tradeId) throws HsfxException {
        return ecn().trades(userId, tradeId, null);
    }

    public Trade[] getTrades(String tradeId1, String tradeId2) throws HsfxException {
        return ecn().trades(userId, tradeId1, tradeId2);
    }

    /** Whether this user, as the maker, answers the trade with a trade process ack or nak. */
    public boolean isPartialFillable(Trade trade) {
        return trade.tradeType == Trade.TYPE_PARTIAL_FILLABLE && userId.equals(trade.cpty1LoginId);
    }

    public void sendTradeProcessAck(String tradeId) throws HsfxException {
        ecn().answer(userId, tradeId, "ACK");
    }

    public void sendTradeProcessAck(Trade trade) throws HsfxException {
        sendTradeProcessAck(trade.tradeId);
    }

    public void sendTradeProcessAck(Trade trade, double quantity) throws HsfxException {
        if (quantity <= 0 || quantity > trade.quantity1) {
            throw new HsfxException("Quantity " + quantity + " is not within the trade's " + trade.quantity1);
        }
        ecn().answer(userId, trade.tradeId, "ACK " + quantity);
    }

    public void sendTradeProcessNak(String tradeId) throws HsfxException {
        ecn().answer(userId, tradeId, "NAK");
    }

    public void sendTradeProcessNak(Trade trade) throws HsfxException {
        sendTradeProcessNak(trade.tradeId);
    }

    public void averagingTrades(String[] tradeIds) throws HsfxException {
        ecn().averaging(userId, tradeIds);
    }
}

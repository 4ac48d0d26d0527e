// Stand-in for Deutsche Bank's Autobahn FX rates server that the FxApi logs in to: in this process, found by the
// fxapi.url property. It keeps users, spot bid/ask and forward points per tenor of each currency pair, and the
// sessions' subscriptions: each gets Quotes when it starts and whenever its pair's prices change. A quote is valid
// until its subscription's next Quotes; trading it is accepted at its rate (or a client rate no better for the client),
// within the amount it was quoted for.
package ratesapi.fx;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class AutobahnServer implements AutoCloseable {
    public static final String COUNTERPARTY = "Deutsche Bank AG";
    private static final Map<String, AutobahnServer> SERVERS = new ConcurrentHashMap<String, AutobahnServer>();

    private final String url;
    private final Map<String, String> users = new ConcurrentHashMap<String, String>();
    private final List<FxApi> sessions = new CopyOnWriteArrayList<FxApi>();
    private final Map<String, double[]> spot = new ConcurrentHashMap<String, double[]>();
    private final Map<String, Map<String, double[]>> points = new ConcurrentHashMap<String, Map<String, double[]>>();
    private final Map<String, Object[]> subscriptions = new ConcurrentHashMap<String, Object[]>(); // api, pair, variant
    private final Map<String, String> currentQuotes = new ConcurrentHashMap<String, String>(); // subscription -> quotes id
    private final AtomicInteger ids = new AtomicInteger();
    private volatile double maxTradable = 10000000;

    public AutobahnServer(String url) {
        this.url = url;
        SERVERS.put(url, this);
    }

    static AutobahnServer at(String url) {
        return url == null ? null : SERVERS.get(url);
    }

    public void addUser(String user, String password) {
        users.put(user, password);
    }

    public void setMaxTradable(double amount) {
        maxTradable = amount;
    }

    /** Sets a pair's spot prices (e.g. EURUSD) and sends Quotes to its subscriptions. */
    public void setSpot(String ccyPair, double bid, double ask) {
        spot.put(ccyPair, new double[] { bid, ask });
        publish(ccyPair);
    }

    /** Sets a pair's forward points for a tenor (1W, 1M, ...) and sends Quotes to its subscriptions. */
    public void setForwardPoints(String ccyPair, String tenor, double bidPoints, double askPoints) {
        points.computeIfAbsent(ccyPair, k -> new ConcurrentHashMap<String, double[]>()).put(tenor, new double[] { bidPoints, askPoints });
        publish(ccyPair);
    }

    /** The subscriptions open now: id -> currency pair. */
    public Map<String, String> subscriptions() {
        Map<String, String> out = new LinkedHashMap<String, String>();
        for (Map.Entry<String, Object[]> e : subscriptions.entrySet()) {
            out.put(e.getKey(), (String) e.getValue()[1]);
        }
        return out;
    }

    /** Ends a subscription from the server's side. */
    public void endSubscription(String subscriptionId) {
        Object[] s = subscriptions.remove(subscriptionId);
        if (s != null) {
            ((FxApi) s[0]).event(0, l -> l.onSubscriptionEnded(subscriptionId));
        }
    }

    /** Ends every session, as a restart of the server would. */
    public void dropSessions() {
        for (FxApi s : sessions) {
            logout(s);
            s.lost();
        }
    }

    @Override
    public void close() {
        SERVERS.remove(url);
        dropSessions();
    }

    boolean login(FxApi api, String user, String password) {
        if (user == null || password == null || !password.equals(users.get(user))) {
            return false;
        }
        sessions.add(api);
        return true;
    }

    void logout(FxApi api) {
        sessions.remove(api);
        subscriptions.values().removeIf(s -> s[0] == api);
    }

    String subscribe(FxApi api, String ccyPair, String variant, String clientName) throws FxApiException {
        if (!spot.containsKey(ccyPair)) {
            throw new FxApiException("Unknown currency pair: " + ccyPair);
        }
        String id = "SUB-" + ids.incrementAndGet();
        subscriptions.put(id, new Object[] { api, ccyPair, variant });
        send(id, 100);
        return id;
    }

    void unsubscribe(String subscriptionId) {
        subscriptions.remove(subscriptionId);
        currentQuotes.remove(subscriptionId);
    }

    private void publish(String ccyPair) {
        for (Map.Entry<String, Object[]> s : subscriptions.entrySet()) {
            if (s.getValue()[1].equals(ccyPair)) {
                send(s.getKey(), 0);
            }
        }
    }

    private void send(String subscriptionId, long delayMs) {
        Object[] s = subscriptions.get(subscriptionId);
        if (s == null) {
            return;
        }
        String pair = (String) s[1];
        double[] bidAsk = spot.get(pair);
        Quotes q = new Quotes(this, "QS-" + ids.incrementAndGet(), subscriptionId, pair, (String) s[2], bidAsk[0], bidAsk[1],
            new LinkedHashMap<String, double[]>(points.getOrDefault(pair, Map.of())), maxTradable);
        currentQuotes.put(subscriptionId, q.id);
        ((FxApi) s[0]).event(delayMs, l -> l.onQuotes(q));
    }

    private static boolean isSpot(String tenor) {
        return tenor == null || tenor.isEmpty() || "SPOT".equalsIgnoreCase(tenor) || "SP".equalsIgnoreCase(tenor);
    }

    private static String date(int days, String tenor) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        if (tenor != null && !isSpot(tenor)) {
            int n = Integer.parseInt(tenor.substring(0, tenor.length() - 1));
            switch (Character.toUpperCase(tenor.charAt(tenor.length() - 1))) {
            case 'D':
                c.add(Calendar.DAY_OF_MONTH, n);
                break;
            case 'W':
                c.add(Calendar.DAY_OF_MONTH, 7 * n);
                break;
            case 'M':
                c.add(Calendar.MONTH, n);
                break;
            default:
                c.add(Calendar.YEAR, n);
            }
        }
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /**
     * A quote of the Quotes: the client buys (B) or sells (S) tradingCcy; near (and far, for a swap: the other way)
     * at spot plus the tenor's forward points.
     */
    Quote quote(Quotes qs, String buySell, String nearTenor, String farTenor, String tradingCcy, double nearAmount, double farAmount)
        throws FxApiException {
        boolean base = qs.currencyPair.startsWith(tradingCcy);
        if (!base && !qs.currencyPair.endsWith(tradingCcy)) {
            throw new FxApiException("Currency " + tradingCcy + " is not in " + qs.currencyPair);
        }
        if (!"B".equals(buySell) && !"S".equals(buySell)) {
            throw new FxApiException("Side must be B or S: " + buySell);
        }
        // the client buying base takes the ask
        boolean ask = "B".equals(buySell) == base;
        double pip = qs.currencyPair.endsWith("JPY") ? 0.01 : 0.0001;
        Quote q = new Quote(this, qs.subscriptionId, qs.currencyPair);
        q.id = qs.id + "-" + buySell + "-" + tradingCcy + "-" + (nearTenor == null ? "SPOT" : nearTenor) + (farTenor == null ? "" : "-" + farTenor)
            + "-" + (long) nearAmount;
        q.buySell = buySell;
        q.tradingCurrency = tradingCcy;
        q.spotRate = ask ? qs.spotAsk : qs.spotBid;
        q.spotDate = date(2, null);
        q.nearTenor = isSpot(nearTenor) ? "SPOT" : nearTenor;
        q.nearDate = date(2, nearTenor);
        q.nearAmount = nearAmount;
        double[] near = isSpot(nearTenor) ? new double[2] : qs.forwardPoints.get(nearTenor);
        if (near == null) {
            throw new FxApiException("No forward points for tenor " + nearTenor + " of " + qs.currencyPair);
        }
        q.nearForwardPoints = ask ? near[1] : near[0];
        q.nearRate = q.spotRate + q.nearForwardPoints * pip;
        q.spot = isSpot(nearTenor) && farTenor == null;
        q.ndf = "NDF".equals(qs.variant);
        q.outright = !q.spot && farTenor == null;
        q.swap = farTenor != null;
        if (q.swap) {
            double[] far = qs.forwardPoints.get(farTenor);
            if (far == null) {
                throw new FxApiException("No forward points for tenor " + farTenor + " of " + qs.currencyPair);
            }
            // the far leg goes the other way
            double farSpot = ask ? qs.spotBid : qs.spotAsk;
            q.farTenor = farTenor;
            q.farDate = date(2, farTenor);
            q.farAmount = farAmount;
            q.farForwardPoints = ask ? far[0] : far[1];
            q.farRate = farSpot + q.farForwardPoints * pip;
            q.swapPoints = q.farForwardPoints - q.nearForwardPoints;
        }
        double max = qs.getMaxTradable(buySell, nearTenor, tradingCcy);
        q.tradable = nearAmount > 0 && nearAmount <= max && (!q.swap || farAmount <= max);
        return q;
    }

    boolean isCurrent(Quote q) {
        String current = currentQuotes.get(q.subscriptionId);
        return current != null && q.id.startsWith(current + "-");
    }

    /** Trades a quote (amount null: all of it) at its rate or a client rate; the result tells why when it is refused. */
    TradeResult trade(Quote q, Double amount, Double clientRate, Double farClientRate, String clientReference, String clientId) {
        TradeResult r = new TradeResult();
        r.currencyPair = q.currencyPair;
        r.buySell = q.buySell;
        r.clientReference = clientReference;
        r.clientId = clientId;
        r.clientName = clientId;
        r.outright = q.outright;
        r.swap = q.swap;
        double qty = amount == null ? q.nearAmount : amount;
        boolean clientBuysBase = "B".equals(q.buySell) == q.currencyPair.startsWith(q.tradingCurrency);
        if (!isCurrent(q)) {
            return refused(r, "QUOTE_EXPIRED", "Quote " + q.id + " is no longer valid");
        }
        if (!q.tradable) {
            return refused(r, "NOT_TRADABLE", "Quote " + q.id + " is not tradable");
        }
        if (qty <= 0 || qty > q.nearAmount) {
            return refused(r, "AMOUNT", "Amount " + qty + " is not within the quoted " + q.nearAmount);
        }
        if (clientRate != null && (clientBuysBase ? clientRate < q.nearRate : clientRate > q.nearRate)) {
            return refused(r, "CLIENT_RATE", "Client rate " + clientRate + " is off the quoted " + q.nearRate);
        }
        if (farClientRate != null && (clientBuysBase ? farClientRate > q.farRate : farClientRate < q.farRate)) {
            return refused(r, "CLIENT_RATE", "Far client rate " + farClientRate + " is off the quoted " + q.farRate);
        }
        double rate = clientRate != null ? clientRate : q.nearRate;
        double baseQty = q.currencyPair.startsWith(q.tradingCurrency) ? qty : qty / rate;
        r.status = TradeResult.ACCEPTED;
        r.tradeId = "T-" + ids.incrementAndGet();
        r.counterpartyName = COUNTERPARTY;
        r.dealerUserId = "autobahn";
        r.tradeDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        r.nearValueDate = q.nearDate;
        r.nearRate = rate;
        r.forwardPoints = q.nearForwardPoints;
        r.nearLeftAmount = baseQty;
        r.nearRightAmount = baseQty * rate;
        if (q.swap) {
            double farRate = farClientRate != null ? farClientRate : q.farRate;
            r.farValueDate = q.farDate;
            r.farRate = farRate;
            r.farLeftAmount = q.farAmount;
            r.farRightAmount = q.farAmount * farRate;
            r.swapPoints = q.swapPoints;
        }
        return r;
    }

    private static TradeResult refused(TradeResult r, String code, String message) {
        r.status = TradeResult.REJECTED;
        r.errorCode = code;
        r.errorMessage = message;
        return r;
    }
}

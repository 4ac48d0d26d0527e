// Stand-in for the Autobahn FX API's FxApi: the process's one session with the rates server named by the properties
// fxapi.url, fxapi.username and fxapi.password (an AutobahnServer of this process). Quotes, ended subscriptions and
// trade results reach the listeners on the session's own thread.
package ratesapi.fx;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class FxApi {
    public static final int CONNECTED = 0;
    public static final int LOGIN_FAILED = 1;
    public static final int UNAVAILABLE = 2;
    private static FxApi instance;

    private final Map<String, String> properties = new ConcurrentHashMap<String, String>();
    final List<TradeResultListener> tradeResultListeners = new CopyOnWriteArrayList<TradeResultListener>();
    private final ScheduledExecutorService events = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "FxApi events");
        t.setDaemon(true);
        return t;
    });
    private volatile FxApiListener listener;
    private volatile AutobahnServer server;

    private FxApi() {
    }

    public static synchronized FxApi getInstance() {
        if (instance == null) {
            instance = new FxApi();
        }
        return instance;
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    String getProperty(String key) {
        return properties.get(key);
    }

    /** 0 when connected, 1 when the login is refused, 2 when there is no server at fxapi.url. */
    public synchronized int connect(FxApiListener listener) {
        this.listener = listener;
        AutobahnServer s = AutobahnServer.at(properties.get("fxapi.url"));
        if (s == null) {
            return UNAVAILABLE;
        }
        if (!s.login(this, properties.get("fxapi.username"), properties.get("fxapi.password"))) {
            return LOGIN_FAILED;
        }
        server = s;
        return CONNECTED;
    }

    public synchronized void disconnect() {
        AutobahnServer s = server;
        if (s != null) {
            s.logout(this);
            server = null;
        }
    }

    /** The server closed the session. */
    void lost() {
        server = null;
        event(0, l -> l.onConnectionChanged(1));
    }

    void event(long delayMs, java.util.function.Consumer<FxApiListener> e) {
        events.schedule(() -> {
            FxApiListener l = listener;
            if (l != null) {
                e.accept(l);
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    void tradeResult(TradeResult r) {
        events.execute(() -> {
            for (TradeResultListener l : tradeResultListeners) {
                if (r.getStatus() == TradeResult.ACCEPTED) {
                    l.tradeAccepted(r);
                } else {
                    l.tradeRejected(r);
                }
            }
        });
    }

    public void addTradeResultListener(TradeResultListener listener) {
        tradeResultListeners.add(listener);
    }

    private AutobahnServer connected() throws FxApiException {
        AutobahnServer s = server;
        if (s == null) {
            throw new FxApiException("Not connected to the Autobahn FX server");
        }
        return s;
    }

    public String subscribeSpot(String ccyPair, String clientName) throws FxApiException {
        return connected().subscribe(this, ccyPair, "SPOT", clientName);
    }

    public String subscribeForward(String ccyPair, String clientName) throws FxApiException {
        return connected().subscribe(this, ccyPair, "FORWARD", clientName);
    }

    public String subscribeNdf(String ccyPair, String clientName) throws FxApiException {
        return connected().subscribe(this, ccyPair, "NDF", clientName);
    }

    public String subscribeSwap(String ccyPair, String clientName) throws FxApiException {
        return connected().subscribe(this, ccyPair, "SWAP", clientName);
    }

    /** One quote's prices: side B or S (or BS), tenor (SPOT for spot), trading currency and amount. */
    public String subscribeCustom(String ccyPair, String side, String tenor, String tradingCcy, double amount, String clientName)
        throws FxApiException {
        return connected().subscribe(this, ccyPair, "SPOT".equalsIgnoreCase(tenor) ? "SPOT" : "FORWARD", clientName);
    }

    public String subscribeCustomSwap(String ccyPair, String side, String nearTenor, String farTenor, String tradingCcy,
        double nearAmount, double farAmount, String clientName) throws FxApiException {
        return connected().subscribe(this, ccyPair, "SWAP", clientName);
    }

    /** Spot prices to roll a historic spot rate to the outright tenor. */
    public String subscribeCustomSpotRoll(String ccyPair, String side, String tradingCcy, double amount, Double histSpot,
        String outrightTenor, String clientName) throws FxApiException {
        return connected().subscribe(this, ccyPair, "FORWARD", clientName);
    }

    public void unsubscribe(String subscriptionId) {
        AutobahnServer s = server;
        if (s != null) {
            s.unsubscribe(subscriptionId);
        }
    }

    /** A request to trade the quote: type 1 at its rate, 2 at a client rate set on the request. */
    public TradeRequest createTradeRequest(int type, String clientReference, Quote quote) {
        return type == 1 || type == 2 ? new TradeRequest(type, clientReference, quote) : null;
    }

    /** The result goes to the trade result listeners. */
    public void submitTradeRequest(TradeRequest request) {
        Quote q = request.quote;
        events.execute(() -> tradeResult(q.server.trade(q, request.partialFillAmount,
            request.clientRate != null ? request.clientRate : request.nearClientRate, request.farClientRate,
            request.clientReference, request.clientName)));
    }
}

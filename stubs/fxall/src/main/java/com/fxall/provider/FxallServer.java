// Stand-in for the FXall Relationship Trading venue as a maker's connection reaches it: in this process, found by its
// URL. It plays the takers' side: it sends quote requests (and their withdrawal), deal requests on quoted orders,
// chat, info and post-trade requests and latency reports to the connected makers, and takes what the makers send
// back: quotes (acknowledged), withdrawals and aborts, deal acceptances (terms acknowledged, deal completed) and
// rejections (final: no completion follows), pickups, chat, info responses, customer quote controls and shareable streams; each is noted in order.
package com.fxall.provider;

import com.fxall.comm.CUserInfo;
import com.fxall.constants.CConnectionError;
import com.fxall.constants.COrderState;
import com.fxall.constants.CInfoRequestType;
import com.fxall.constants.FxallMsg;
import com.fxall.coreOrder.COrder;
import com.fxall.coreOrder.ICOrder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class FxallServer implements AutoCloseable {
    private static final Map<String, FxallServer> SERVERS = new ConcurrentHashMap<String, FxallServer>();

    private final String url;
    private final Map<String, String> makers = new ConcurrentHashMap<String, String>();
    private final List<CCPInterfaceConnection> connections = new CopyOnWriteArrayList<CCPInterfaceConnection>();
    private final Map<String, ICOrder> orders = new ConcurrentHashMap<String, ICOrder>();
    private final BlockingQueue<String> makerActions = new LinkedBlockingQueue<String>();
    private final Map<String, Object> infoResponses = new ConcurrentHashMap<String, Object>();

    public FxallServer(String url) {
        this.url = url;
        SERVERS.put(url, this);
    }

    static FxallServer at(String url) {
        return SERVERS.get(url);
    }

    public void addMaker(String user, String password) {
        makers.put(user, password);
    }

    CConnectionError login(CCPInterfaceConnection c, CUserInfo user) {
        if (!user.getPassword().equals(makers.get(user.getUserName()))) {
            return CConnectionError.LOGIN_FAILED;
        }
        connections.add(c);
        return CConnectionError.NO_ERROR;
    }

    void logout(CCPInterfaceConnection c) {
        connections.remove(c);
    }

    /** Makers connected now. */
    public int connectionCount() {
        return connections.size();
    }

    /** Ends every connection, as a venue restart would. */
    public void dropConnections() {
        for (CCPInterfaceConnection c : connections) {
            connections.remove(c);
            c.lost();
        }
    }

    @Override
    public void close() {
        SERVERS.remove(url);
        dropConnections();
    }

    private void toMakers(java.util.function.Consumer<AdvancedInterfaceHandler> call) {
        for (CCPInterfaceConnection c : connections) {
            c.call(call);
        }
    }

    /** The next thing a maker sent, e.g. "QUOTE 123", "ACCEPT 123", "REJECT 123 MARKET_MOVED"; null after 10 s. */
    public String nextMakerAction() throws InterruptedException {
        return makerActions.poll(10, TimeUnit.SECONDS);
    }

    /** The order as it stands (with the maker's quote once quoted). */
    public ICOrder order(String fxallId) {
        return orders.get(fxallId);
    }

    public Object infoResponse(String requestId) {
        return infoResponses.get(requestId);
    }

    // the takers' side

    public void requestQuote(COrder order, LatencyData latency) {
        order.State(COrderState.LIVE);
        orders.put(order.FXallId(), order);
        toMakers(h -> {
            if (latency == null) {
                h.OnQuoteRequest(order);
            } else {
                h.OnQuoteRequest(order, latency);
            }
        });
    }

    public void withdrawQuoteRequest(String fxallId) {
        ICOrder o = orders.get(fxallId);
        ((COrder) o).State(COrderState.WITHDRAWN);
        toMakers(h -> h.OnQuoteRequestWithdraw(o));
    }

    /** The taker deals on the maker's quote; false when the order is not quoted. */
    public boolean dealOnQuote(String fxallId) {
        ICOrder o = orders.get(fxallId);
        if (o == null || o.State() != COrderState.QUOTED) {
            return false;
        }
        ((COrder) o).State(COrderState.DEAL_REQUESTED);
        toMakers(h -> h.OnDealRequest(o));
        return true;
    }

    public void postTradeRequest(COrder order) {
        toMakers(h -> h.OnPostTradeRequest(order));
    }

    public void chatMessage(String fxallId, String message) {
        toMakers(h -> h.OnChatMessage(fxallId, message));
    }

    public void infoRequest(String requestId, CInfoRequestType type, Object argument) {
        toMakers(h -> h.OnInfoRequest(requestId, type, argument));
    }

    public void latencyReport(LatencyData data) {
        toMakers(h -> h.onLatencyReport(data));
    }

    public void customerLatencyReport(Map<String, LatencyData> data) {
        toMakers(h -> h.onCustomerLatencyReport(data));
    }

    // the makers' side

    private boolean in(String fxallId, COrderState... states) {
        ICOrder o = fxallId == null ? null : orders.get(fxallId);
        if (o != null) {
            for (COrderState s : states) {
                if (o.State() == s) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean quote(CCPInterfaceConnection c, ICOrder order) {
        if (!in(order.FXallId(), COrderState.LIVE, COrderState.QUOTED)) {
            return false;
        }
        ((COrder) order).State(COrderState.QUOTED);
        orders.put(order.FXallId(), order);
        makerActions.add("QUOTE " + order.FXallId());
        c.call(h -> h.OnQuoteAck(order.FXallId()));
        return true;
    }

    boolean withdrawQuote(String fxallId, String makerId, int code) {
        if (!in(fxallId, COrderState.QUOTED)) {
            return false;
        }
        ((COrder) orders.get(fxallId)).State(COrderState.LIVE);
        makerActions.add("WITHDRAW " + fxallId + " " + FxallMsg.name(code) + (makerId == null ? "" : " " + makerId));
        return true;
    }

    boolean abortQuote(String fxallId, int code) {
        if (!in(fxallId, COrderState.LIVE, COrderState.QUOTED)) {
            return false;
        }
        ((COrder) orders.get(fxallId)).State(COrderState.ABORTED);
        makerActions.add("ABORT " + fxallId + " " + FxallMsg.name(code));
        return true;
    }

    boolean acceptDeal(CCPInterfaceConnection c, ICOrder order) {
        if (!in(order.FXallId(), COrderState.DEAL_REQUESTED)) {
            return false;
        }
        ((COrder) order).State(COrderState.DONE);
        makerActions.add("ACCEPT " + order.FXallId());
        c.call(h -> h.OnAcceptTermsAck(order.FXallId()));
        c.call(h -> h.OnDealCompletion(order, Boolean.TRUE));
        return true;
    }

    boolean rejectDeal(CCPInterfaceConnection c, ICOrder order, int code) {
        if (!in(order.FXallId(), COrderState.DEAL_REQUESTED)) {
            return false;
        }
        ((COrder) order).State(COrderState.REJECTED);
        makerActions.add("REJECT " + order.FXallId() + " " + FxallMsg.name(code));
        return true;
    }

    boolean pickup(String fxallId, String makerId, String makerName, String makerGroupName) {
        if (!in(fxallId, COrderState.LIVE, COrderState.QUOTED)) {
            return false;
        }
        makerActions.add("PICKUP " + fxallId + " " + makerId + " " + makerName + " " + makerGroupName);
        return true;
    }

    boolean chat(String fxallId, String message) {
        if (!orders.containsKey(fxallId)) {
            return false;
        }
        makerActions.add("CHAT " + fxallId + " " + message);
        return true;
    }

    boolean infoResponse(String requestId, CInfoRequestType type, Object response, Object additional) {
        infoResponses.put(requestId, response);
        makerActions.add("INFO " + requestId + " " + type + (additional == null ? "" : " " + additional));
        return true;
    }

    boolean controlCustomerQuote(String fxallId, String makerId, String makerName, String makerGroupName, String sizeLimit) {
        if (!in(fxallId, COrderState.LIVE, COrderState.QUOTED)) {
            return false;
        }
        makerActions.add("CONTROL " + fxallId + " " + makerId + " " + sizeLimit);
        return true;
    }

    boolean shareableStream(String fxallId, String makerId) {
        if (!in(fxallId, COrderState.LIVE, COrderState.QUOTED)) {
            return false;
        }
        makerActions.add("STREAM " + fxallId + " " + makerId);
        return true;
    }
}

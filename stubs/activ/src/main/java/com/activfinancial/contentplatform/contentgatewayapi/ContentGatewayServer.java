// Stand-in for an ACTIV ContentGateway: an in-process gateway at a url (the access point url of the
// service-location file) with its users and records (field data of a symbol in a table, per relationship). It
// answers GetEqual (exact symbols), GetPattern (symbols matching a pattern: '*' any characters, '?' one), GetFirst
// (the first records of a table) and GetSymbols (symbols whose field holds a text); a subscribing request makes a
// subscription whose records' later updates go to the client as record updates.
package com.activfinancial.contentplatform.contentgatewayapi;

import com.activfinancial.contentplatform.contentgatewayapi.common.FieldData;
import com.activfinancial.contentplatform.contentgatewayapi.common.RealtimeResponseParameters;
import com.activfinancial.contentplatform.contentgatewayapi.common.RecordUpdate;
import com.activfinancial.contentplatform.contentgatewayapi.common.RequestBlock;
import com.activfinancial.contentplatform.contentgatewayapi.common.ResponseBlock;
import com.activfinancial.contentplatform.contentgatewayapi.common.SubscribeParameters;
import com.activfinancial.contentplatform.contentgatewayapi.common.SymbolId;
import com.activfinancial.contentplatform.contentgatewayapi.requestparameters.SymbolResponse;
import com.activfinancial.middleware.StatusCode;
import com.activfinancial.middleware.system.HeapMessage;
import com.activfinancial.middleware.system.RequestId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

public class ContentGatewayServer implements AutoCloseable {
    private static final Map<String, ContentGatewayServer> SERVERS = new ConcurrentHashMap<>();

    /** A record's key: table, symbol, relationship. */
    private static String key(char table, String symbol, char relationship) {
        return (int) table + "/" + symbol + "/" + (int) relationship;
    }

    private static final class Record {
        final char table;
        final String symbol;
        final char relationship;
        final FieldData data = new FieldData();

        Record(char table, String symbol, char relationship) {
            this.table = table;
            this.symbol = symbol;
            this.relationship = relationship;
        }
    }

    private static final class Subscription {
        final ContentGatewayClient client;
        final List<Record> records;
        final Map<Character, List<Integer>> fields;

        Subscription(ContentGatewayClient client, List<Record> records, Map<Character, List<Integer>> fields) {
            this.client = client;
            this.records = records;
            this.fields = fields;
        }
    }

    private final String url;
    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final Map<String, Record> records = new LinkedHashMap<>();
    private final Map<Long, Subscription> subscriptions = new LinkedHashMap<>();
    private final List<ContentGatewayClient> clients = new ArrayList<>();
    private final AtomicLong cookies = new AtomicLong();

    public ContentGatewayServer(String url) {
        this.url = url;
        SERVERS.put(url, this);
    }

    static ContentGatewayServer at(String url) {
        return url == null ? null : SERVERS.get(url);
    }

    public void addUser(String userId, String password) {
        users.put(userId, password == null ? "" : password);
    }

    /** The clients logged in now. */
    public synchronized int clientCount() {
        return clients.size();
    }

    synchronized boolean login(ContentGatewayClient client, String userId, String password) {
        if (userId == null || !users.containsKey(userId) || !users.get(userId).equals(password == null ? "" : password)) {
            return false;
        }
        clients.add(client);
        return true;
    }

    synchronized void logout(ContentGatewayClient client) {
        clients.remove(client);
        subscriptions.values().removeIf(s -> s.client == client);
    }

    /**
     * Sets fields of a record (creating it); the changed fields go to the subscribers of the record as an update
     * of the event type.
     */
    public synchronized void update(char table, String symbol, char relationship, short eventType, FieldData changes) {
        Record r = records.computeIfAbsent(key(table, symbol, relationship), k -> new Record(table, symbol, relationship));
        r.data.fields().putAll(changes.fields());
        for (Subscription s : subscriptions.values()) {
            if (!s.records.contains(r)) {
                continue;
            }
            RecordUpdate u = new RecordUpdate();
            u.symbolId = new SymbolId(table, symbol);
            u.relationshipId = relationship;
            u.eventType = eventType;
            u.fieldData = select(changes, s.fields.get(relationship));
            HeapMessage m = new HeapMessage(StatusCode.STATUS_CODE_SUCCESS, new RequestId(0), u);
            s.client.callback(() -> s.client.onRecordUpdate(m));
        }
    }

    private static FieldData select(FieldData all, List<Integer> wanted) {
        FieldData d = new FieldData();
        for (Map.Entry<Integer, FieldData.Entry> e : all.fields().entrySet()) {
            if (wanted == null || wanted.isEmpty() || wanted.contains(e.getKey())) {
                d.fields().put(e.getKey(), e.getValue());
            }
        }
        return d;
    }

    private static Pattern glob(String pattern) {
        StringBuilder sb = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            sb.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(sb.toString());
    }

    void post(ContentGatewayClient client, RealtimeRequestHelper<?> kind, RequestId requestId, Object parameters) {
        RealtimeResponseParameters r = answer(client, kind, parameters);
        HeapMessage m = new HeapMessage(StatusCode.STATUS_CODE_SUCCESS, requestId, r);
        client.callback(() -> {
            if (kind instanceof GetPattern) {
                client.onGetPatternResponse(m);
            } else {
                client.onGetEqualResponse(m);
            }
        });
    }

    synchronized RealtimeResponseParameters answer(ContentGatewayClient client, RealtimeRequestHelper<?> kind, Object parameters) {
        RealtimeResponseParameters response = new RealtimeResponseParameters();
        List<SymbolId> keys;
        List<RequestBlock> blocks;
        SubscribeParameters subscribe;
        if (kind instanceof GetFirst) {
            GetFirst.RequestParameters p = (GetFirst.RequestParameters) parameters;
            keys = new ArrayList<>();
            for (Record r : records.values()) {
                if (r.table == p.tableNumber && keys.size() < p.numberOfRecords) {
                    keys.add(new SymbolId(r.table, r.symbol));
                }
            }
            blocks = p.requestBlockList;
            subscribe = p.subscribeParameters;
        } else if (kind instanceof GetPattern) {
            GetPattern.RequestParameters p = (GetPattern.RequestParameters) parameters;
            keys = new ArrayList<>(p.symbolIdList);
            keys.addAll(p.symbolPatternList);
            blocks = p.requestBlockList;
            subscribe = p.subscribeParameters;
        } else {
            GetEqual.RequestParameters p = (GetEqual.RequestParameters) parameters;
            keys = p.symbolIdList;
            blocks = p.requestBlockList;
            subscribe = p.subscribeParameters;
        }
        List<Record> matched = new ArrayList<>();
        Map<Character, List<Integer>> fields = new HashMap<>();
        for (RequestBlock b : blocks) {
            fields.put(b.relationshipId, b.fieldIdList);
        }
        for (SymbolId key : keys) {
            boolean isPattern = kind instanceof GetPattern;
            Pattern pattern = isPattern ? glob(key.symbol) : null;
            for (RequestBlock b : blocks) {
                boolean found = false;
                for (Record r : records.values()) {
                    boolean symbolMatches = isPattern ? pattern.matcher(r.symbol).matches() : r.symbol.equals(key.symbol);
                    if (symbolMatches && (key.tableNumber == 0 || r.table == key.tableNumber)
                            && (kind instanceof GetFirst || r.relationship == b.relationshipId)) {
                        ResponseBlock rb = new ResponseBlock();
                        rb.requestedKey = key;
                        rb.responseKey = new SymbolId(r.table, r.symbol);
                        rb.relationshipId = r.relationship;
                        rb.fieldData = select(r.data, b.fieldIdList);
                        response.responseBlockList.add(rb);
                        matched.add(r);
                        found = true;
                    }
                }
                if (!found && !isPattern && !(kind instanceof GetFirst)) {
                    ResponseBlock rb = new ResponseBlock();
                    rb.requestedKey = key;
                    rb.responseKey = key;
                    rb.relationshipId = b.relationshipId;
                    rb.statusCode = StatusCode.STATUS_CODE_NOT_FOUND;
                    response.responseBlockList.add(rb);
                }
            }
        }
        if (subscribe.type != SubscribeParameters.Type.TYPE_NONE && !matched.isEmpty()) {
            response.subscriptionCookie = cookies.incrementAndGet();
            subscriptions.put(response.subscriptionCookie, new Subscription(client, matched, fields));
        }
        return response;
    }

    synchronized void symbols(ContentGatewayClient client, RequestId requestId, GetSymbols.RequestParameters p) {
        GetSymbols.ResponseParameters response = new GetSymbols.ResponseParameters();
        for (Record r : records.values()) {
            FieldData.Entry e = r.data.fields().get(p.fieldId);
            String text = e == null || e.value == null ? r.symbol : e.value.toString();
            if (p.searchString == null || text.toLowerCase().contains(p.searchString.toLowerCase())
                    || r.symbol.toLowerCase().contains(p.searchString.toLowerCase())) {
                response.symbolResponseList.add(new SymbolResponse(new SymbolId(r.table, r.symbol)));
            }
        }
        HeapMessage m = new HeapMessage(StatusCode.STATUS_CODE_SUCCESS, requestId, response);
        client.callback(() -> client.onGetSymbolsResponse(m));
    }

    synchronized StatusCode unsubscribe(ContentGatewayClient client, long cookie) {
        Subscription s = subscriptions.get(cookie);
        if (s == null || s.client != client) {
            return StatusCode.STATUS_CODE_NOT_FOUND;
        }
        subscriptions.remove(cookie);
        return StatusCode.STATUS_CODE_SUCCESS;
    }

    synchronized StatusCode unsubscribeAll(ContentGatewayClient client) {
        subscriptions.values().removeIf(s -> s.client == client);
        return StatusCode.STATUS_CODE_SUCCESS;
    }

    /** Stops the gateway: its clients' connections break. */
    @Override
    public synchronized void close() {
        SERVERS.remove(url);
        for (ContentGatewayClient c : clients) {
            c.broken();
        }
        clients.clear();
        subscriptions.clear();
    }
}

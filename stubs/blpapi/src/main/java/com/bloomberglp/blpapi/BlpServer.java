// Stand-in for a Bloomberg Server API process or Managed B-Pipe: an in-process server on a port of this machine
// (the port is held open so that nothing else takes it). It offers the services, answers reference data,
// market-list snapshot, field info/search and authorization requests from the data it was given, hands out
// application tokens, and sends the ticks published to it to the sessions subscribed to their topic.
package com.bloomberglp.blpapi;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike a real Server API or B-Pipe process, this server answers in-process rather than over the
 * network. Sessions find it through a static map keyed by port, and only when given a loopback
 * host name. The socket is bound but never accepts, so it only holds the port. A uuid authorizes
 * from any address, and each application token is a fixed string built from the application's
 * name. Publish turns one value map into a tick for each subscription whose topic matches exactly
 * or ends with a slash and the topic.
 */
public class BlpServer implements AutoCloseable {
    private static final Map<Integer, BlpServer> SERVERS = new ConcurrentHashMap<>();

    private final ServerSocket socket;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final Set<String> services = ConcurrentHashMap.newKeySet();
    private final Map<String, Map<String, Object>> referenceData = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, Object>>> marketLists = new ConcurrentHashMap<>();
    private final Map<String, String[]> fields = new LinkedHashMap<>();
    private final Set<Integer> uuids = ConcurrentHashMap.newKeySet();
    private final Map<String, String> applicationTokens = new ConcurrentHashMap<>();
    private final Map<String, Set<Integer>> userTokens = new ConcurrentHashMap<>();

    /** A server on a free port of the loopback interface. */
    public BlpServer() throws IOException {
        socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        services.addAll(List.of("//blp/mktdata", "//blp/refdata", "//blp/mktlist", "//blp/apiflds", "//blp/apiauth"));
        SERVERS.put(port(), this);
    }

    public int port() {
        return socket.getLocalPort();
    }

    static BlpServer at(String host, int port) {
        BlpServer s = SERVERS.get(port);
        try {
            return s != null && InetAddress.getByName(host).isLoopbackAddress() ? s : null;
        } catch (IOException e) {
            return null;
        }
    }

    void attach(Session s) {
        sessions.add(s);
    }

    void detach(Session s) {
        sessions.remove(s);
    }

    boolean offers(String service) {
        return services.contains(service);
    }

    /** Offers one more service (e.g. a market data service of another name). */
    public void addService(String name) {
        services.add(name);
    }

    /** A field definition for field info and search requests. */
    public synchronized void addField(String id, String mnemonic, String datatype, String description, String category) {
        fields.put(mnemonic.toUpperCase(), new String[] { id, mnemonic, datatype, description, category });
    }

    /** A reference data value of a security's field. */
    public void setReferenceData(String security, String field, Object value) {
        referenceData.computeIfAbsent(security, k -> new ConcurrentHashMap<>()).put(field, value);
    }

    /** A reference data value of a security's field that a request with the override gets. */
    public void setReferenceData(String security, String field, String overrideField, String overrideValue, Object value) {
        setReferenceData(security, field + "|" + overrideField + "=" + overrideValue, value);
    }

    public void setMarketList(String listId, List<Map<String, Object>> entries) {
        marketLists.put(listId, entries);
    }

    /** A Server API user (by uuid, from any address). */
    public void authorizeUuid(int uuid) {
        uuids.add(uuid);
    }

    /** A B-Pipe application that may generate a token, with the entitlement ids it gives (none: all). */
    public void addApplication(String name, Integer... eids) {
        applicationTokens.put(name, "app-token:" + name);
        if (eids.length > 0) {
            userTokens.put("app-token:" + name, new HashSet<>(List.of(eids)));
        }
    }

    /** A user token that authorizes, with the entitlement ids it gives. */
    public void addUserToken(String token, Integer... eids) {
        userTokens.put(token, new HashSet<>(List.of(eids)));
    }

    String tokenFor(String application) {
        return applicationTokens.get(application);
    }

    boolean authorizeToken(String token, Identity identity) {
        if (userTokens.containsKey(token)) {
            identity.authorize(userTokens.get(token));
            return true;
        }
        if (applicationTokens.containsValue(token)) {
            identity.authorize(null);
            return true;
        }
        return false;
    }

    /** Sends a tick to every session subscribed to the topic: the subscribed fields among the given ones. */
    public void publish(String topic, Map<String, Object> values) {
        for (Session s : sessions) {
            for (Map.Entry<CorrelationID, Session.Sub> e : s.subscriptions.entrySet()) {
                String t = e.getValue().subscription.topic();
                if (!t.equals(topic) && !t.endsWith("/" + topic)) {
                    continue;
                }
                Element root = new Element("MarketDataEvents", Schema.Datatype.SEQUENCE, false);
                for (Map.Entry<String, Object> v : values.entrySet()) {
                    for (String f : e.getValue().subscription.fields()) {
                        if (f.equalsIgnoreCase(v.getKey())) {
                            root.addElement(Element.of(v.getKey(), v.getValue()));
                        }
                    }
                }
                if (root.numElements() > 0) {
                    s.deliver(Event.EventType.SUBSCRIPTION_DATA,
                            new Message("MarketDataEvents", e.getKey(), root, t, e.getValue().service));
                }
            }
        }
    }

    /** Drops every session (as a server going down would). */
    public void dropSessions() {
        for (Session s : sessions) {
            sessions.remove(s);
            s.terminated("Connection to the server lost");
        }
    }

    void answer(Session session, Request request, Identity identity, CorrelationID cid) {
        Element r = request.asElement();
        Message m;
        switch (request.operation()) {
        case "ReferenceDataRequest":
            m = new Message("ReferenceDataResponse", cid, referenceData(r), null, request.service());
            break;
        case "SnapshotRequest":
            m = new Message("SnapshotResponse", cid, snapshot(r.getElementAsString("security")), null, request.service());
            break;
        case "FieldInfoRequest":
        case "FieldSearchRequest":
            m = new Message("fieldResponse", cid, fieldResponse(r), null, request.service());
            break;
        case "AuthorizationRequest":
            boolean ok = r.hasElement("uuid") ? uuids.contains(r.getElementAsInt32("uuid"))
                    : r.hasElement("token") && authorizeToken(r.getElementAsString("token"), identity);
            if (ok && r.hasElement("uuid") && identity != null) {
                identity.authorize(null);
            }
            m = ok ? new Message("AuthorizationSuccess", cid, null, null, request.service())
                    : new Message("AuthorizationFailure", cid, Session.element("AuthorizationFailure",
                            Session.map("reason", Session.map("code", 101, "message", "User not authorized",
                                    "category", "NO_AUTH"))), null, request.service());
            break;
        default:
            m = new Message("RequestFailure", cid, Session.element("RequestFailure", Session.map("reason",
                    Session.map("description", "Unknown operation " + request.operation()))), null, request.service());
        }
        session.deliver(Event.EventType.RESPONSE, m);
    }

    private Element referenceData(Element request) {
        List<Object> securities = request.getElement("securities").values();
        List<Object> requested = request.getElement("fields").values();
        List<Object> overrides = request.getElement("overrides").values();
        List<Object> out = new ArrayList<>();
        int seq = 0;
        for (Object sec : securities) {
            Map<String, Object> data = referenceData.get(String.valueOf(sec));
            Map<String, Object> security = Session.map("security", String.valueOf(sec), "sequenceNumber", seq++);
            List<Object> exceptions = new ArrayList<>();
            if (data == null) {
                security.put("securityError", Session.map("source", "sb-standin", "code", 15, "category", "BAD_SEC",
                        "message", "Unknown/Invalid security"));
            } else {
                Map<String, Object> fieldData = new LinkedHashMap<>();
                for (Object f : requested) {
                    Object v = null;
                    for (Object o : overrides) {
                        Element ov = (Element) o;
                        v = v != null ? v : data.get(f + "|" + ov.getElementAsString("fieldId") + "=" + ov.getElementAsString("value"));
                    }
                    v = v != null ? v : data.get(String.valueOf(f));
                    if (v != null) {
                        fieldData.put(String.valueOf(f), v);
                    } else if (!fields.containsKey(String.valueOf(f).toUpperCase())) {
                        exceptions.add(Session.map("fieldId", String.valueOf(f), "errorInfo", Session.map("source", "sb-standin",
                                "code", 9, "category", "BAD_FLD", "message", "Field not valid", "subcategory", "INVALID_FIELD")));
                    }
                }
                security.put("fieldData", fieldData);
            }
            security.put("fieldExceptions", exceptions);
            out.add(security);
        }
        return Session.element("ReferenceDataResponse", Session.map("securityData", out));
    }

    private Element snapshot(String security) {
        String listId = security.substring(security.lastIndexOf('/') + 1);
        List<Map<String, Object>> entries = marketLists.get(listId);
        if (entries == null) {
            return Session.element("SnapshotResponse", Session.map("responseCode",
                    Session.map("resultCode", 3, "resultText", "Unknown market list " + listId)));
        }
        Element snapshot = new Element("snapshot", Schema.Datatype.SEQUENCE, false);
        snapshot.addElement(Element.of("LIST_ID", listId));
        Element inserts = new Element("LIST_INSERT_ENTRIES", Schema.Datatype.SEQUENCE, true);
        for (Map<String, Object> e : entries) {
            inserts.appendValue(Element.of("LIST_INSERT_ENTRIES", e));
        }
        snapshot.addElement(inserts);
        Element root = new Element("SnapshotResponse", Schema.Datatype.SEQUENCE, false);
        root.addElement(snapshot);
        return root;
    }

    private synchronized Element fieldResponse(Element request) {
        List<Object> data = new ArrayList<>();
        if (request.hasElement("id")) {
            for (Object id : request.getElement("id").values()) {
                String[] f = fields.get(String.valueOf(id).toUpperCase());
                if (f == null) {
                    for (String[] d : fields.values()) {
                        f = d[0].equals(String.valueOf(id)) ? d : f;
                    }
                }
                data.add(f != null ? fieldData(f) : Session.map("id", String.valueOf(id), "fieldError",
                        Session.map("source", "sb-standin", "code", 1, "category", "BAD_FLD",
                                "message", "Unknown Field Id/Mnemonic")));
            }
        } else {
            String spec = request.hasElement("searchSpec") ? request.getElementAsString("searchSpec").toLowerCase() : "";
            Element include = request.getElement("include");
            // this server keeps one classification of a field, its category: the search's field type selects by it
            String category = include.hasElement("fieldType") ? include.getElementAsString("fieldType") : null;
            for (String[] f : fields.values()) {
                if ((f[1].toLowerCase().contains(spec) || f[3].toLowerCase().contains(spec))
                        && (category == null || category.equalsIgnoreCase(f[4]))) {
                    data.add(fieldData(f));
                }
            }
        }
        return Session.element("fieldResponse", Session.map("fieldData", data));
    }

    private static Map<String, Object> fieldData(String[] f) {
        return Session.map("id", f[0], "fieldInfo", Session.map("mnemonic", f[1], "datatype", f[2], "description", f[3],
                "categoryName", f[4]));
    }

    @Override
    public void close() throws IOException {
        SERVERS.remove(port());
        dropSessions();
        socket.close();
    }
}

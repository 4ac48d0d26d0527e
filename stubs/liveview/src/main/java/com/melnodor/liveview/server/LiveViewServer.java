// Stand-in for the LiveView server: a loopback TCP server speaking the line protocol of the LiveView client
// (com.melnodor.liveview.client.internal.Protocol: one JSON object a line). Tables live in memory with their
// key fields; the system tables LVTables (one row a table: Name, StatusENUM, StatusMessage, Description,
// CQSKeyFieldsCSV) and LVSessions (one row a connection: SID, User) are tables like the others. Queries
// ("select ... from table [where predicate]") give a snapshot, the live changes of the rows they select, or
// delete them; tables are created (defined), started (enabled, taking rows) and dropped.
package com.melnodor.liveview.server;

import com.melnodor.org.json.simple.JSONArray;
import com.melnodor.org.json.simple.JSONObject;
import com.melnodor.org.json.simple.parser.JSONParser;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleJSONUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class LiveViewServer implements AutoCloseable {
    private static final Pattern QUERY = Pattern.compile("(?is)\\s*select\\s+(.+?)\\s+from\\s+(\\S+)(?:\\s+where\\s+(.*?))?\\s*;?\\s*");

    private final ServerSocket listener;
    private final Object lock = new Object();
    private final Map<String, Table> tables = new LinkedHashMap<>();
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final Map<String, Long> publisherSequences = new HashMap<>();
    private final AtomicLong sessions = new AtomicLong();

    /** A table: its schema, key fields, state and rows by key, and the queries that follow it. */
    private static final class Table {
        final String name;
        final Schema schema;
        final List<String> keys;
        String status;
        final String description;
        final Map<List<Object>, Tuple> rows = new LinkedHashMap<>();
        final List<Live> live = new ArrayList<>();
        Live source; // a query table's query of its source table

        Table(String name, Schema schema, List<String> keys, String status, String description) {
            this.name = name;
            this.schema = schema;
            this.keys = keys;
            this.status = status;
            this.description = description;
        }

        List<Object> key(Tuple row) throws StreamBaseException {
            List<Object> k = new ArrayList<>();
            for (String f : keys) {
                k.add(row.getField(f));
            }
            return k;
        }
    }

    /** A continuous query: a client's (or a query table's) view of the rows of a table that match. */
    private final class Live {
        final Client client;
        final long qid;
        final Predicate predicate;
        final Table target;

        Live(Client client, long qid, Predicate predicate, Table target) {
            this.client = client;
            this.qid = qid;
            this.predicate = predicate;
            this.target = target;
        }

        void changed(Tuple old, Tuple now) throws StreamBaseException {
            boolean was = old != null && predicate.test(old), is = now != null && predicate.test(now);
            if (target != null) { // a query table keeps the matching rows
                if (is) {
                    upsert(target, copy(target.schema, now));
                } else if (was) {
                    remove(target, target.key(copy(target.schema, old)));
                }
                return;
            }
            if (is && was) {
                JSONArray changed = new JSONArray();
                for (Schema.Field f : now.getSchema().getFields()) {
                    if (!Objects.equals(old.getField(f.getName()), now.getField(f.getName()))) {
                        changed.add(f.getName());
                    }
                }
                JSONObject e = event(qid, "update", "row", rowText(now), "old", rowText(old));
                e.put("changed", changed);
                client.send(e);
            } else if (is) {
                client.send(event(qid, "add", "row", rowText(now)));
            } else if (was) {
                client.send(event(qid, "remove", "row", rowText(old)));
            }
        }
    }

    /** A server on the loopback interface; port 0 takes a free one. */
    public LiveViewServer(int port) throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        List<Schema.Field> lvTables = new ArrayList<>();
        for (String f : new String[] { "Name", "StatusENUM", "StatusMessage", "Description", "CQSKeyFieldsCSV" }) {
            lvTables.add(new Schema.Field(f, CompleteDataType.forString()));
        }
        tables.put("LVTables", new Table("LVTables", new Schema("LVTables", lvTables), List.of("Name"), "ENABLED", "Tables"));
        tables.put("LVSessions", new Table("LVSessions", new Schema("LVSessions", List.of(new Schema.Field("SID",
                CompleteDataType.forString()), new Schema.Field("User", CompleteDataType.forString()))), List.of("SID"),
                "ENABLED", "Sessions"));
        Thread t = new Thread(this::accept, "LiveView stand-in server");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return listener.getLocalPort();
    }

    /** An enabled table of the schema and key fields, as a server configuration would hold. */
    public void createTable(String name, Schema schema, String... keys) throws StreamBaseException {
        synchronized (lock) {
            define(name, schema, List.of(keys), null);
            setStatus(tables.get(name), "ENABLED");
        }
    }

    /** The rows a table holds now. */
    public List<Tuple> rows(String table) {
        synchronized (lock) {
            Table t = tables.get(table);
            return t == null ? List.of() : new ArrayList<>(t.rows.values());
        }
    }

    private void accept() {
        while (!listener.isClosed()) {
            try {
                Socket s = listener.accept();
                Client c = new Client(s);
                clients.add(c);
                Thread t = new Thread(c, "LiveView stand-in client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static JSONObject event(long qid, String ev, Object... nameValues) {
        JSONObject e = new JSONObject();
        e.put("qid", qid);
        e.put("ev", ev);
        for (int i = 0; i < nameValues.length; i += 2) {
            e.put(nameValues[i], nameValues[i + 1]);
        }
        return e;
    }

    static String schemaText(Schema schema) throws Exception {
        StringWriter w = new StringWriter();
        javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.transform(new DOMSource(schema.as_xml().getDocumentElement()), new StreamResult(w));
        return w.toString();
    }

    static Schema schemaFrom(String xml) throws Exception {
        return new Schema(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
    }

    private static String rowText(Tuple row) throws StreamBaseException {
        return TupleJSONUtil.toJSONMapString(row);
    }

    /** The row with the fields of the schema taken by name from another row. */
    private static Tuple copy(Schema schema, Tuple from) throws StreamBaseException {
        Tuple t = schema.createTuple();
        for (Schema.Field f : schema.getFields()) {
            if (from.getSchema().hasField(f.getName()) && !from.isNull(f.getName())) {
                t.setField(f.getName(), from.getField(f.getName()));
            }
        }
        return t;
    }

    private void upsert(Table t, Tuple row) throws StreamBaseException {
        Tuple old = t.rows.put(t.key(row), row);
        for (Live l : new ArrayList<>(t.live)) {
            l.changed(old, row);
        }
    }

    private void remove(Table t, List<Object> key) throws StreamBaseException {
        Tuple old = t.rows.remove(key);
        if (old != null) {
            for (Live l : new ArrayList<>(t.live)) {
                l.changed(old, null);
            }
        }
    }

    private void define(String name, Schema schema, List<String> keys, String description) throws StreamBaseException {
        if (tables.containsKey(name)) {
            throw new StreamBaseException("Table " + name + " already exists");
        }
        if (keys.isEmpty()) {
            throw new StreamBaseException("Table " + name + " needs key fields (its first index)");
        }
        for (String k : keys) {
            if (!schema.hasField(k)) {
                throw new StreamBaseException("Key field " + k + " is not a field of table " + name);
            }
        }
        Table t = new Table(name, schema, keys, "DEFINED", description);
        tables.put(name, t);
        setStatus(t, "DEFINED");
    }

    private void setStatus(Table t, String status) throws StreamBaseException {
        t.status = status;
        Table lv = tables.get("LVTables");
        Tuple row = lv.schema.createTuple();
        row.setField("Name", t.name);
        row.setField("StatusENUM", status);
        row.setField("Description", t.description);
        row.setField("CQSKeyFieldsCSV", String.join(",", t.keys));
        upsert(lv, row);
    }

    private Table table(String name) throws StreamBaseException {
        Table t = tables.get(name);
        if (t == null) {
            throw new StreamBaseException("No table " + name);
        }
        return t;
    }

    private JSONObject describe(Table t) throws Exception {
        JSONObject d = new JSONObject();
        d.put("name", t.name);
        d.put("schema", schemaText(t.schema));
        JSONArray keys = new JSONArray();
        keys.addAll(t.keys);
        d.put("keys", keys);
        d.put("status", t.status);
        d.put("description", t.description);
        return d;
    }

    /** One connection of a client. */
    private final class Client implements Runnable {
        final Socket socket;
        final Writer out;
        final String sid = "S" + sessions.incrementAndGet();
        final Map<Long, Live> queries = new HashMap<>();

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        synchronized void send(JSONObject m) {
            try {
                out.write(m.toJSONString());
                out.write('\n');
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // closed
            }
        }

        @Override
        public void run() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    JSONObject m = (JSONObject) new JSONParser().parse(line);
                    JSONObject answer = new JSONObject();
                    answer.put("rid", m.get("rid"));
                    try {
                        synchronized (lock) {
                            handle(m, answer);
                        }
                        answer.put("ok", true);
                    } catch (Exception e) {
                        answer.put("ok", false);
                        answer.put("error", e.getMessage());
                    }
                    if (m.get("rid") != null) {
                        send(answer);
                    }
                }
            } catch (Exception e) {
                // the connection ends
            }
            synchronized (lock) {
                for (Table t : tables.values()) {
                    t.live.removeIf(l -> l.client == this);
                }
                try {
                    remove(tables.get("LVSessions"), List.of(sid));
                } catch (StreamBaseException e) {
                    // the session row stays
                }
            }
            clients.remove(this);
        }

        private List<String> names(JSONObject m, String field) {
            List<String> names = new ArrayList<>();
            for (Object o : (JSONArray) m.get(field)) {
                names.add((String) o);
            }
            return names;
        }

        private void handle(JSONObject m, JSONObject answer) throws Exception {
            switch ((String) m.get("op")) {
            case "hello":
                Table sessionsTable = tables.get("LVSessions");
                Tuple s = sessionsTable.schema.createTuple();
                s.setField("SID", sid);
                s.setField("User", m.get("user") == null ? "" : (String) m.get("user"));
                upsert(sessionsTable, s);
                answer.put("sid", sid);
                break;
            case "ping":
                break;
            case "table":
                answer.put("table", describe(table((String) m.get("name"))));
                break;
            case "tables":
                JSONArray all = new JSONArray();
                for (Table t : tables.values()) {
                    all.add(describe(t));
                }
                answer.put("tables", all);
                break;
            case "create":
                define((String) m.get("name"), schemaFrom((String) m.get("schema")), names(m, "keys"),
                        (String) m.get("description"));
                break;
            case "createQueryTable":
                Matcher q = QUERY.matcher((String) m.get("query"));
                if (!q.matches()) {
                    throw new StreamBaseException("Cannot parse the query " + m.get("query"));
                }
                Table source = table(q.group(2));
                List<String> keys = names(m, "keys");
                define((String) m.get("name"), source.schema, keys.isEmpty() ? source.keys : keys, (String) m.get("description"));
                Table created = tables.get((String) m.get("name"));
                created.source = new Live(null, 0, new Predicate(q.group(3)), created);
                source.live.add(created.source);
                break;
            case "start":
                List<String> names = names(m, "names");
                for (String n : names) {
                    table(n);
                }
                for (String n : names) {
                    Table t = tables.get(n);
                    if (t.source != null) { // a query table starts with the matching rows of its source
                        for (Tuple row : new ArrayList<>(tables.get(sourceOf(t)).rows.values())) {
                            t.source.changed(null, row);
                        }
                    }
                    setStatus(t, "ENABLED");
                }
                break;
            case "drop":
                for (String n : names(m, "names")) {
                    Table t = table(n);
                    if (n.startsWith("LV")) {
                        throw new StreamBaseException("System table " + n + " cannot be dropped");
                    }
                    tables.remove(n);
                    for (Table other : tables.values()) {
                        other.live.remove(t.source);
                    }
                    for (Live l : t.live) {
                        if (l.client != null) {
                            l.client.send(event(l.qid, "error", "message", "Table " + n + " was dropped"));
                        }
                    }
                    remove(tables.get("LVTables"), List.of(n));
                }
                break;
            case "publish":
                publish(m, answer);
                break;
            case "query":
                query(((Number) m.get("qid")).longValue(), (String) m.get("query"), (String) m.get("type"));
                break;
            case "closeQuery":
                long qid = ((Number) m.get("qid")).longValue();
                Live l = queries.remove(qid);
                for (Table t : tables.values()) {
                    t.live.remove(l);
                }
                send(event(qid, "closed"));
                break;
            default:
                throw new StreamBaseException("Unknown request " + m.get("op"));
            }
        }

        private String sourceOf(Table queryTable) {
            for (Table t : tables.values()) {
                if (t.live.contains(queryTable.source)) {
                    return t.name;
                }
            }
            return queryTable.name;
        }

        private void publish(JSONObject m, JSONObject answer) throws Exception {
            Table t = table((String) m.get("table"));
            if (!"ENABLED".equals(t.status)) {
                throw new StreamBaseException("Table " + t.name + " is not enabled (" + t.status + ")");
            }
            String publisher = (String) m.get("publisher");
            long seq = m.get("seq") == null ? -1 : ((Number) m.get("seq")).longValue();
            if (publisher != null && seq >= 0) {
                Long last = publisherSequences.get(publisher);
                if (last != null && seq <= last) { // a resend of rows already taken
                    answer.put("seq", last);
                    return;
                }
            }
            for (Object o : (JSONArray) m.get("rows")) {
                JSONObject r = (JSONObject) o;
                Tuple row = t.schema.createTuple();
                TupleJSONUtil.setTupleFromJSON(row, (String) r.get("row"));
                if (Boolean.TRUE.equals(r.get("delete"))) {
                    remove(t, t.key(row));
                } else {
                    upsert(t, row);
                }
            }
            if (publisher != null && seq >= 0) {
                publisherSequences.put(publisher, seq);
                answer.put("seq", seq);
            }
        }

        private void query(long qid, String text, String type) {
            try {
                Matcher q = QUERY.matcher(text == null ? "" : text);
                if (!q.matches()) {
                    throw new StreamBaseException("Cannot parse the query " + text);
                }
                Table t = table(q.group(2));
                Predicate p = new Predicate(q.group(3));
                JSONArray keys = new JSONArray();
                keys.addAll(t.keys);
                send(event(qid, "schema", "schema", schemaText(t.schema), "keys", keys));
                if ("DELETE".equals(type)) {
                    send(event(qid, "deleteBegin"));
                    for (Map.Entry<List<Object>, Tuple> e : new ArrayList<>(t.rows.entrySet())) {
                        if (p.test(e.getValue())) {
                            remove(t, e.getKey());
                        }
                    }
                    send(event(qid, "deleteEnd"));
                    send(event(qid, "closed"));
                    return;
                }
                if (!"CONTINUOUS".equals(type)) {
                    send(event(qid, "begin"));
                    for (Tuple row : t.rows.values()) {
                        if (p.test(row)) {
                            send(event(qid, "add", "row", rowText(row)));
                        }
                    }
                    send(event(qid, "end"));
                }
                if ("SNAPSHOT".equals(type)) {
                    send(event(qid, "closed"));
                    return;
                }
                Live l = new Live(this, qid, p, null);
                t.live.add(l);
                queries.put(qid, l);
            } catch (Exception e) {
                send(event(qid, "error", "message", String.valueOf(e.getMessage())));
            }
        }
    }

    /** Stops the server and drops its connections. */
    @Override
    public void close() throws IOException {
        listener.close();
        for (Client c : clients) {
            c.close();
        }
    }
}

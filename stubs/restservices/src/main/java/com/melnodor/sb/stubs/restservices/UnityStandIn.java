// Stand-in for a LogLogic Unity server's REST API (api/v1) as the LogLogic query adapter (048_unity) calls it: a log
// store of events (column -> value) the test adds, and queries over it in a small query language
// ("USE source | a = 'x' and b != 3 and t in -5m | limit 10"): cached queries with result sets (paged by from/size),
// forward-only queries read in batches, metadata, the query list, and query validation with the result's columns.
// A query takes processingMillis to finish; until then it reports no rows.
package com.melnodor.sb.stubs.restservices;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Imitates a Unity query server by keeping test-added events in memory and evaluating each query
 * string with Filter when the query is created. Filter is a regex parser for ANDed equality
 * conditions, a relative time range and a limit. The synchronized handle routes api/v1 paths to
 * the map of queries. Cached queries page their stored result sets, and forward-only queries move
 * a read position. Completion is only a timer: until processingMillis has passed, replies carry no
 * rows and a totalCount of -1.
 */
public class UnityStandIn extends RestStandIn {

    private static final Pattern CONDITION = Pattern.compile("(\\w+)\\s*(=|!=)\\s*('([^']*)'|(-?[\\d.]+)|true|false)");
    private static final Pattern TIME_RANGE = Pattern.compile("(\\w+)\\s+in\\s+-(\\d+)([smhd])");
    private static final Pattern LIMIT = Pattern.compile("limit\\s+(\\d+)");

    /** A parsed query: its conditions, time range and limit. */
    private static final class Filter {
        final List<String[]> conditions = new ArrayList<>();
        final List<String> searchTerms = new ArrayList<>();
        String timeColumn;
        long timeRangeMillis;
        String timeTerm = "";
        int limit = Integer.MAX_VALUE;

        Filter(String text) throws Refused {
            String[] parts = text.split("\\|");
            for (int i = 0; i < parts.length; ++i) {
                String part = parts[i].trim();
                if (part.isEmpty() || (i == 0 && part.regionMatches(true, 0, "USE ", 0, 4))) {
                    continue;
                }
                Matcher limitMatcher = LIMIT.matcher(part);
                if (limitMatcher.matches()) {
                    limit = Integer.parseInt(limitMatcher.group(1));
                    continue;
                }
                for (String term : part.split("(?i)\\s+and\\s+")) {
                    Matcher c = CONDITION.matcher(term.trim());
                    Matcher t = TIME_RANGE.matcher(term.trim());
                    if (c.matches()) {
                        String value = c.group(4) != null ? c.group(4) : c.group(5) != null ? c.group(5) : c.group(3);
                        conditions.add(new String[] { c.group(1), c.group(2), value });
                        searchTerms.add(term.trim());
                    } else if (t.matches()) {
                        long unit = "s".equals(t.group(3)) ? 1000L : "m".equals(t.group(3)) ? 60000L : "h".equals(t.group(3)) ? 3600000L : 86400000L;
                        timeColumn = t.group(1);
                        timeRangeMillis = Long.parseLong(t.group(2)) * unit;
                        timeTerm = term.trim();
                    } else {
                        throw new Refused(400, "Syntax error in query near '" + term.trim() + "'");
                    }
                }
            }
        }

        List<Map<String, Object>> apply(List<Map<String, Object>> events) {
            List<Map<String, Object>> rows = new ArrayList<>();
            long now = System.currentTimeMillis();
            for (Map<String, Object> event : events) {
                if (rows.size() >= limit) {
                    break;
                }
                boolean match = timeColumn == null || (event.get(timeColumn) instanceof Date
                        && now - ((Date) event.get(timeColumn)).getTime() <= timeRangeMillis);
                for (String[] c : conditions) {
                    Object v = event.get(c[0]);
                    boolean equal = v != null && (v instanceof Number && isNumber(c[2])
                            ? Double.parseDouble(c[2]) == ((Number) v).doubleValue() : String.valueOf(v).equals(c[2]));
                    match &= "=".equals(c[1]) == equal;
                }
                if (match) {
                    rows.add(event);
                }
            }
            return rows;
        }

        private static boolean isNumber(String s) {
            return s.matches("-?[\\d.]+");
        }
    }

    private final class Query {
        final String id;
        final String text;
        final String style;
        final Filter filter;
        final List<Map<String, Object>> rows;
        final long started = System.currentTimeMillis();
        final int processedEvents = events.size();
        final Map<String, String[]> resultSets = new LinkedHashMap<>();
        final Map<String, List<Map<String, Object>>> resultRows = new LinkedHashMap<>();
        String metadata = "";
        int forwardPosition;

        Query(String id, String text, String style) throws Refused {
            this.id = id;
            this.text = text;
            this.style = style;
            this.filter = new Filter(text);
            // All matching rows are computed once, here, from the events present at creation, so
            // an event added later never shows up in this query. The processing delay only holds
            // back rows that are already known.
            this.rows = filter.apply(events);
            resultSets.put("0", new String[] { text });
            resultRows.put("0", rows);
        }

        boolean finished() {
            // No query work happens over time; this compares elapsed time with processingMillis.
            // That setting defaults to 0, so by default every query is finished as soon as it
            // exists.
            return System.currentTimeMillis() - started >= processingMillis;
        }
    }

    private final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();
    private final Map<String, Query> queries = new LinkedHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private volatile long processingMillis;

    public UnityStandIn() throws IOException {
        this(0);
    }

    public UnityStandIn(int port) throws IOException {
        super(port);
    }

    /** Adds an event to the log store; a Date value is a TIMESTAMP column. */
    public void addEvent(Map<String, Object> event) {
        events.add(new LinkedHashMap<>(event));
    }

    /** How long each query takes to finish from its start. */
    public void setProcessingMillis(long millis) {
        processingMillis = millis;
    }

    /** The ids of the queries the server holds. */
    public synchronized List<String> queryIds() {
        return new ArrayList<>(queries.keySet());
    }

    /** A query's metadata, null for an unknown query. */
    public synchronized String metadata(String queryId) {
        Query q = queries.get(queryId);
        return q == null ? null : q.metadata;
    }

    @Override
    protected Reply refusal(int code, String message) {
        JSONObject o = new JSONObject(true);
        o.put("status", code);
        o.put("message", message);
        return new Reply(code, "application/json", o.toJSONString());
    }

    @Override
    protected synchronized Reply handle(Request r) throws Refused {
        requireUser(r);
        if (r.segments.length < 3 || !"api".equals(r.segments[0]) || !"v1".equals(r.segments[1])) {
            throw new Refused(404, "No such resource: " + r.path);
        }
        String route = r.method + " " + r.segments[2] + (r.segments.length > 4 ? "/" + r.segments[4] : "");
        Query q = r.segments.length > 3 && "query".equals(r.segments[2]) ? query(r.segments[3]) : null;
        switch (route) {
            case "POST query":
                return startQuery(JSON.parseObject(r.body));
            case "PUT validate":
                return validate(JSON.parseObject(r.body));
            case "GET queries":
                return queryList();
            case "DELETE query":
                if (r.segments.length == 4) {
                    queries.remove(q.id);
                    return json(message("Query " + q.id + " deleted"));
                }
                break;
            case "POST query/results":
                return createResultSet(q, JSON.parseObject(r.body));
            case "GET query/result":
                return results(q, r.segments.length > 5 ? r.segments[5] : "", r.query);
            case "DELETE query/result":
                if (r.segments.length > 5 && !"0".equals(r.segments[5]) && q.resultSets.remove(r.segments[5]) != null) {
                    q.resultRows.remove(r.segments[5]);
                    return json(message("Result set " + r.segments[5] + " deleted"));
                }
                throw new Refused(404, "Result set not found");
            case "GET query/forward":
                return forward(q, r.query);
            case "GET query/metadata":
                return new Reply(200, "application/json", q.metadata);
            case "POST query/metadata":
                if (!"CACHED".equals(q.style)) {
                    throw new Refused(400, "Metadata can only be added to a cached query");
                }
                q.metadata = r.body;
                JSONObject o = new JSONObject(true);
                o.put("id", q.id);
                o.put("metadata", q.metadata);
                return json(o);
            default:
        }
        throw new Refused(404, "No such resource: " + r.method + " " + r.path);
    }

    private Query query(String id) throws Refused {
        Query q = queries.get(id);
        if (q == null) {
            throw new Refused(404, "Query " + id + " not found");
        }
        return q;
    }

    private static JSONObject message(String text) {
        JSONObject o = new JSONObject(true);
        o.put("message", text);
        return o;
    }

    private Reply startQuery(JSONObject body) throws Refused {
        String style = body.getString("style") == null ? "CACHED" : body.getString("style");
        if (!"CACHED".equals(style) && !"FORWARD_ONLY".equals(style)) {
            throw new Refused(400, "Unknown query style " + style);
        }
        Query q = new Query("q" + ids.incrementAndGet(), String.valueOf(body.getString("query")), style);
        queries.put(q.id, q);
        JSONObject o = new JSONObject(true);
        o.put("id", q.id);
        o.put("style", q.style);
        o.put("originalQuery", q.text);
        return json(o);
    }

    private Reply createResultSet(Query q, JSONObject body) throws Refused {
        if (!"CACHED".equals(q.style)) {
            throw new Refused(400, "Result sets need a cached query");
        }
        String text = String.valueOf(body.getString("query"));
        String id = String.valueOf(ids.incrementAndGet());
        q.resultRows.put(id, new Filter(text).apply(q.rows));
        q.resultSets.put(id, new String[] { text });
        JSONObject o = new JSONObject(true);
        o.put("resultSetId", id);
        o.put("queryId", q.id);
        return json(o);
    }

    private Reply results(Query q, String resultSetId, Map<String, String> params) throws Refused {
        if (!"CACHED".equals(q.style)) {
            throw new Refused(400, "Query " + q.id + " is forward only; read it with forward");
        }
        List<Map<String, Object>> rows = q.resultRows.get(resultSetId);
        if (rows == null) {
            throw new Refused(404, "Result set " + resultSetId + " not found");
        }
        int from = params.containsKey("from") ? Integer.parseInt(params.get("from")) : 0;
        int size = params.containsKey("size") ? Integer.parseInt(params.get("size")) : rows.size();
        boolean finished = q.finished();
        List<Map<String, Object>> page = finished ? rows.subList(Math.min(from, rows.size()), Math.min(from + size, rows.size()))
                : new ArrayList<>();
        return json(resultObject(q, from, page, finished ? rows.size() : -1, finished));
    }

    private Reply forward(Query q, Map<String, String> params) throws Refused {
        if (!"FORWARD_ONLY".equals(q.style)) {
            throw new Refused(400, "Query " + q.id + " is not forward only");
        }
        int max = params.containsKey("maxEvents") ? Integer.parseInt(params.get("maxEvents")) : q.rows.size();
        boolean finished = q.finished();
        int from = q.forwardPosition;
        List<Map<String, Object>> page = new ArrayList<>();
        if (finished) {
            page.addAll(q.rows.subList(from, Math.min(q.rows.size(), from + max)));
            q.forwardPosition += page.size();
        }
        return json(resultObject(q, from, page, finished ? q.rows.size() : -1, finished && q.forwardPosition >= q.rows.size()));
    }

    private JSONObject resultObject(Query q, int from, List<Map<String, Object>> page, int total, boolean finished) {
        JSONObject o = new JSONObject(true);
        o.put("id", q.id);
        o.put("from", from);
        o.put("count", page.size());
        o.put("totalCount", total);
        o.put("queryTime", System.currentTimeMillis() - q.started);
        o.put("eventsProcessed", finished || q.finished() ? q.processedEvents : 0);
        o.put("eventsTotalCount", q.processedEvents);
        JSONArray results = new JSONArray();
        for (Map<String, Object> row : page) {
            JSONObject item = new JSONObject(true);
            for (Map.Entry<String, Object> e : row.entrySet()) {
                item.put(e.getKey(), e.getValue() instanceof Date ? ((Date) e.getValue()).getTime() : e.getValue());
            }
            results.add(item);
        }
        o.put("results", results);
        o.put("finished", finished);
        return o;
    }

    private Reply queryList() {
        JSONArray list = new JSONArray();
        for (Query q : queries.values()) {
            JSONObject o = new JSONObject(true);
            o.put("queryId", q.id);
            o.put("style", q.style);
            o.put("originalQuery", q.text);
            o.put("searchFilter", String.join(" and ", q.filter.searchTerms));
            o.put("timeFilter", q.filter.timeTerm);
            o.put("totalEvents", q.processedEvents);
            o.put("processedEvents", q.finished() ? q.processedEvents : 0);
            o.put("finished", q.finished());
            o.put("rowCount", q.finished() ? q.rows.size() : 0);
            o.put("queryTime", System.currentTimeMillis() - q.started);
            JSONArray states = new JSONArray();
            for (Map.Entry<String, String[]> rs : q.resultSets.entrySet()) {
                JSONObject s = new JSONObject(true);
                s.put("resultId", rs.getKey());
                s.put("query", rs.getValue()[0]);
                s.put("from", 0);
                s.put("size", q.resultRows.get(rs.getKey()).size());
                states.add(s);
            }
            o.put("resultStates", states);
            o.put("metadata", q.metadata);
            list.add(o);
        }
        JSONObject o = new JSONObject(true);
        o.put("queryList", list);
        return json(o);
    }

    private Reply validate(JSONObject body) throws Refused {
        Filter filter = new Filter(String.valueOf(body.getString("query")));
        JSONObject o = new JSONObject(true);
        o.put("valid", true);
        if (Boolean.TRUE.equals(body.getBoolean("returnColumns"))) {
            Map<String, String> columns = new LinkedHashMap<>();
            for (Map<String, Object> event : filter.apply(events)) {
                for (Map.Entry<String, Object> e : event.entrySet()) {
                    columns.putIfAbsent(e.getKey(), typeOf(e.getValue()));
                }
            }
            JSONArray descriptors = new JSONArray();
            for (Map.Entry<String, String> c : columns.entrySet()) {
                JSONObject d = new JSONObject(true);
                d.put("name", c.getKey());
                d.put("type", c.getValue());
                descriptors.add(d);
            }
            o.put("columnDescriptors", descriptors);
        }
        return json(o);
    }

    private static String typeOf(Object v) {
        return v instanceof Integer ? "INT" : v instanceof Long ? "LONG" : v instanceof Double ? "DOUBLE"
                : v instanceof Boolean ? "BOOLEAN" : v instanceof Date ? "TIMESTAMP" : "STRING";
    }
}

// Stand-in for a data grid held in this process: its tables (columns, primary key, rows by key, listeners), made by
// CREATE TABLE statements (Session.executeUpdate), as an administrator would. Internal to the stand-in.
package com.tibco.datagrid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Grid {
    static final String VERSION = "4.0.0";
    /**
     * Grids exist only in this static map, so connections in this JVM to one grid name share its
     * tables and nothing outlives the process; the data grid keeps its tables in separate server
     * processes.
     */
    static final Map<String, Grid> GRIDS = new ConcurrentHashMap<>();
    private static final ExecutorService EVENTS = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "datagrid events");
        t.setDaemon(true);
        return t;
    });
    private static final ScheduledExecutorService EXPIRY = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "datagrid expiry");
        t.setDaemon(true);
        return t;
    });
    private static final Pattern CREATE = Pattern.compile(
            "(?is)\\s*create\\s+table\\s+(\\w+)\\s*\\((.*)\\)\\s*(?:with\\s*\\(\\s*default_ttl\\s*=\\s*(\\d+)\\s*\\))?\\s*;?\\s*");
    private static final Pattern PRIMARY_KEY = Pattern.compile("(?is)\\s*primary\\s+key\\s*(?:using\\s+\\w+\\s*)?\\((.*)\\)\\s*");

    final String name;
    final Map<String, TableDef> tables = new ConcurrentHashMap<>();

    private Grid(String name) {
        this.name = name;
    }

    /**
     * Any name gets a new empty grid, whereas the data grid API fails to connect to a grid the
     * realm does not define.
     */
    static Grid get(String name) {
        return GRIDS.computeIfAbsent(name, Grid::new);
    }

    TableDef table(String tableName) throws DataGridException {
        TableDef t = tableName == null ? null : tables.get(tableName);
        if (t == null) {
            throw new DataGridException("Table " + tableName + " does not exist in data grid " + name);
        }
        return t;
    }

    /** CREATE TABLE name (column type [PRIMARY KEY], ..., [PRIMARY KEY (columns)]) [WITH (default_ttl=ms)]. */
    void create(String sql) throws DataGridException {
        Matcher m = CREATE.matcher(sql);
        if (!m.matches()) {
            throw new DataGridException("Unsupported statement: " + sql);
        }
        TableDef t = new TableDef(m.group(1));
        for (String part : m.group(2).split(",(?![^(]*\\))")) {
            Matcher pk = PRIMARY_KEY.matcher(part);
            if (pk.matches()) {
                for (String c : pk.group(1).split(",")) {
                    t.key.add(c.trim());
                }
                continue;
            }
            String[] words = part.trim().split("\\s+");
            try {
                t.columns.put(words[0], ColumnType.valueOf(words[1].toUpperCase()));
            } catch (RuntimeException e) {
                throw new DataGridException("Bad column definition '" + part.trim() + "' in: " + sql);
            }
            if (words.length > 3 && words[2].equalsIgnoreCase("primary")) {
                t.key.add(words[0]);
            }
        }
        if (t.key.isEmpty()) {
            throw new DataGridException("Table " + t.name + " has no primary key");
        }
        if (m.group(3) != null) {
            t.defaultTTL = Long.parseLong(m.group(3));
        }
        if (tables.putIfAbsent(t.name, t) != null) {
            throw new DataGridException("Table " + t.name + " already exists");
        }
    }

    static final class TableDef {
        final String name;
        final Map<String, ColumnType> columns = new LinkedHashMap<>();
        final List<String> key = new ArrayList<>();
        final Map<List<Object>, Row> rows = new LinkedHashMap<>();
        final List<TableListener> listeners = new CopyOnWriteArrayList<>();
        long defaultTTL;

        TableDef(String name) {
            this.name = name;
        }

        List<Object> key(Row row) {
            List<Object> k = new ArrayList<>();
            for (String c : key) {
                Object v = row.values.get(c);
                if (v == null) {
                    throw new DataGridRuntimeException("Primary key column " + c + " of table " + name + " is not set");
                }
                k.add(v instanceof byte[] ? Arrays.toString((byte[]) v) : v);
            }
            return k;
        }

        synchronized void put(Row row) {
            List<Object> k = key(row);
            Row stored = row.copy();
            Row old = rows.put(k, stored);
            fire(EventType.PUT, old, stored);
            long ttl = row.ttl > 0 ? row.ttl : defaultTTL;
            if (ttl > 0) {
                EXPIRY.schedule(() -> expire(k, stored), ttl, TimeUnit.MILLISECONDS);
            }
        }

        synchronized Row get(Row row) {
            Row r = rows.get(key(row));
            return r == null ? null : r.copy();
        }

        synchronized Row delete(Row row) {
            Row old = rows.remove(key(row));
            if (old != null) {
                fire(EventType.DELETE, old, null);
            }
            return old;
        }

        private synchronized void expire(List<Object> k, Row stored) {
            if (rows.get(k) == stored) {
                rows.remove(k);
                fire(EventType.EXPIRED, stored, null);
            }
        }

        synchronized List<Row> select(Filter filter) {
            List<Row> ret = new ArrayList<>();
            for (Row r : rows.values()) {
                if (filter.matches(r)) {
                    ret.add(r.copy());
                }
            }
            return ret;
        }

        /**
         * Only PUT, DELETE and EXPIRED events arise here; the data grid API also sends listeners
         * ERROR events.
         */
        private void fire(EventType type, Row previous, Row current) {
            for (TableListener l : listeners) {
                Row subject = current != null ? current : previous;
                if (l.filter.matches(subject)) {
                    Event e = new Event(type, previous == null ? null : previous.copy(), current == null ? null : current.copy(), 0, null);
                    // Each callback gets a one-event list, run on one daemon thread shared by all
                    // grids; the data grid API can pass several events in one list.
                    EVENTS.execute(() -> l.handler.eventsReceived(List.of(e), l));
                }
            }
        }
    }
}

// Stand-in for a connection to an HBase cluster (master, region servers, ZooKeeper): the tables live in memory in
// this process, one set of tables per value of hbase.zookeeper.quorum, shared by every connection to it. Chosen
// through the client's own setting: hbase.client.connection.impl=com.melnodor.sb.stubs.hbase.InMemoryConnection
// (ConnectionFactory.createConnection then makes this class). Admin, Table and TableBuilder answer the calls the
// HBase operators make; other calls throw UnsupportedOperationException.
package com.melnodor.sb.stubs.hbase;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.TableExistsException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.TableNotDisabledException;
import org.apache.hadoop.hbase.TableNotEnabledException;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.BufferedMutator;
import org.apache.hadoop.hbase.client.BufferedMutatorParams;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableBuilder;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.security.User;

public class InMemoryConnection implements Connection {

    /** The tables of each stand-in cluster, by its quorum setting. */
    private static final Map<String, Map<TableName, StoredTable>> CLUSTERS = new ConcurrentHashMap<>();

    private final Configuration conf;
    private final Map<TableName, StoredTable> tables;
    private volatile boolean closed;
    private volatile boolean aborted;

    /**
     * The pool, user and attributes are ignored in this stub: the quorum setting only picks which
     * in-memory set of tables to share, and nothing connects to ZooKeeper or to any server.
     */
    public InMemoryConnection(Configuration conf, ExecutorService pool, User user, Map<String, byte[]> attributes) {
        this.conf = conf;
        this.tables = CLUSTERS.computeIfAbsent(conf.get(HConstants.ZOOKEEPER_QUORUM, "localhost"),
                q -> new ConcurrentSkipListMap<>());
    }

    @Override
    public Configuration getConfiguration() {
        return conf;
    }

    @Override
    public Admin getAdmin() throws IOException {
        checkOpen();
        return proxy(Admin.class, (m, a) -> admin(m, a));
    }

    @Override
    public TableBuilder getTableBuilder(TableName tableName, ExecutorService pool) {
        Table table = proxy(Table.class, (m, a) -> table(tableName, m, a));
        TableBuilder[] builder = new TableBuilder[1];
        // the timeouts a builder sets mean nothing in memory: each setter returns the builder, build() the table
        builder[0] = proxy(TableBuilder.class, (m, a) -> m.getName().equals("build") ? table : builder[0]);
        return builder[0];
    }

    @Override
    public BufferedMutator getBufferedMutator(TableName tableName) throws IOException {
        // This stub throws where HBase returns a BufferedMutator that buffers mutations and sends
        // them in batches.
        throw new UnsupportedOperationException("getBufferedMutator");
    }

    @Override
    public BufferedMutator getBufferedMutator(BufferedMutatorParams params) throws IOException {
        throw new UnsupportedOperationException("getBufferedMutator");
    }

    @Override
    public RegionLocator getRegionLocator(TableName tableName) throws IOException {
        // This stub throws where HBase returns a RegionLocator for the table's regions.
        throw new UnsupportedOperationException("getRegionLocator");
    }

    /**
     * This stub keeps no region locations, so there is nothing to clear.
     */
    @Override
    public void clearRegionLocationCache() {
    }

    @Override
    public void close() {
        // This stub only sets the flag. Later Admin calls and table calls that reach existing then
        // throw IOException, while the tables stay in memory for other connections to the same
        // quorum.
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void abort(String why, Throwable e) {
        // The reason and cause are dropped in this stub. It only marks the connection aborted and
        // closed.
        aborted = true;
        closed = true;
    }

    @Override
    public boolean isAborted() {
        return aborted;
    }

    private void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("The connection is closed");
        }
    }

    private interface Handler {
        Object invoke(Method m, Object[] args) throws Exception;
    }

    @SuppressWarnings("unchecked")
    private <T> T proxy(Class<T> type, Handler handler) {
        InvocationHandler h = (self, m, args) -> {
            switch (m.getName()) {
            case "close":
                return null;
            case "getConnection":
                return this;
            case "getConfiguration":
                return conf;
            case "toString":
                return "in-memory " + type.getSimpleName();
            case "hashCode":
                return System.identityHashCode(self);
            case "equals":
                return self == args[0];
            default:
                return handler.invoke(m, args);
            }
        };
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, h);
    }

    private StoredTable existing(TableName name) throws IOException {
        checkOpen();
        StoredTable t = tables.get(name);
        if (t == null) {
            throw new TableNotFoundException(name);
        }
        return t;
    }

    private Object admin(Method m, Object[] a) throws Exception {
        switch (m.getName() + "/" + m.getParameterCount()) {
        case "listTableNames/0":
            checkOpen();
            return tables.keySet().toArray(new TableName[0]);
        case "tableExists/1":
            checkOpen();
            return tables.containsKey(a[0]);
        case "createTable/1": {
            TableDescriptor d = (TableDescriptor) a[0];
            checkOpen();
            if (tables.putIfAbsent(d.getTableName(), new StoredTable(d)) != null) {
                throw new TableExistsException(d.getTableName());
            }
            return null;
        }
        case "isTableEnabled/1":
            return existing((TableName) a[0]).enabled;
        case "isTableDisabled/1":
            return !existing((TableName) a[0]).enabled;
        case "enableTable/1": {
            StoredTable t = existing((TableName) a[0]);
            if (t.enabled) {
                throw new TableNotDisabledException((TableName) a[0]);
            }
            t.enabled = true;
            return null;
        }
        case "disableTable/1": {
            StoredTable t = existing((TableName) a[0]);
            if (!t.enabled) {
                throw new TableNotEnabledException((TableName) a[0]);
            }
            t.enabled = false;
            return null;
        }
        case "deleteTable/1":
            if (existing((TableName) a[0]).enabled) {
                throw new TableNotDisabledException((TableName) a[0]);
            }
            tables.remove(a[0]);
            return null;
        case "flush/1":
        case "compact/1":
            // memory has no store files to write or merge: the table must exist, and be enabled
            if (!existing((TableName) a[0]).enabled) {
                throw new TableNotEnabledException((TableName) a[0]);
            }
            return null;
        default:
            throw new UnsupportedOperationException("Admin." + m.getName());
        }
    }

    @SuppressWarnings("unchecked")
    private Object table(TableName name, Method m, Object[] a) throws Exception {
        if (m.getName().equals("getName")) {
            return name;
        }
        StoredTable t = existing(name);
        if (!t.enabled) {
            throw new TableNotEnabledException(name);
        }
        Object arg = m.getParameterCount() == 1 ? a[0] : null;
        switch (m.getName()) {
        case "put":
            for (Put p : arg instanceof List ? (List<Put>) arg : List.of((Put) arg)) {
                t.put(p);
            }
            return null;
        case "delete":
            for (Delete d : arg instanceof List ? (List<Delete>) arg : List.of((Delete) arg)) {
                t.delete(d);
            }
            return null;
        case "get":
            return t.get((Get) arg);
        case "exists":
            return !t.get((Get) arg).isEmpty();
        case "getScanner":
            return t.scan((Scan) arg);
        case "getDescriptor":
            return t.descriptor;
        default:
            throw new UnsupportedOperationException("Table." + m.getName());
        }
    }
}

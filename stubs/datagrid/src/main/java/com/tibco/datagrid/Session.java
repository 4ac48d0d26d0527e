// Stand-in for a data grid session: tables, statements, batched row operations; a transacted session keeps its writes
// until commit() (rollback() drops them).
package com.tibco.datagrid;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Session implements AutoCloseable {
    final Connection connection;
    private final boolean transacted;
    private final List<Runnable> pending = new ArrayList<>();
    private volatile boolean closed;

    Session(Connection connection, boolean transacted) {
        this.connection = connection;
        this.transacted = transacted;
    }

    void check() throws DataGridException {
        if (closed) {
            throw new DataGridException("The session is closed");
        }
        connection.check();
    }

    synchronized void write(Runnable change) throws DataGridException {
        check();
        if (transacted) {
            pending.add(change);
        } else {
            change.run();
        }
    }

    public Connection getConnection() {
        return connection;
    }

    public Table openTable(String name, Properties properties) throws DataGridException {
        check();
        return new Table(this, connection.grid.table(name));
    }

    public Statement createStatement(String sql, Properties properties) throws DataGridException {
        check();
        return new Statement(this, sql);
    }

    /** Runs a data definition statement (CREATE TABLE ...); returns 0. */
    public long executeUpdate(String sql, Properties properties) throws DataGridException {
        check();
        // Only CREATE TABLE is accepted here; the data grid API's executeUpdate also runs other
        // data definition statements, such as DROP TABLE.
        connection.grid.create(sql);
        return 0;
    }

    public BatchResult putRows(Row[] rows, Properties properties) throws DataGridException {
        List<Row> ret = new ArrayList<>();
        for (Row r : rows) {
            Row copy = r.copy();
            write(() -> copy.table.put(copy));
            ret.add(null);
        }
        return new BatchResult(ret);
    }

    public BatchResult getRows(Row[] rows, Properties properties) throws DataGridException {
        check();
        List<Row> ret = new ArrayList<>();
        for (Row r : rows) {
            ret.add(r.table.get(r));
        }
        return new BatchResult(ret);
    }

    public BatchResult deleteRows(Row[] rows, Properties properties) throws DataGridException {
        List<Row> ret = new ArrayList<>();
        for (Row r : rows) {
            Row copy = r.copy();
            write(() -> copy.table.delete(copy));
            ret.add(null);
        }
        return new BatchResult(ret);
    }

    public synchronized void commit() throws DataGridException {
        check();
        if (!transacted) {
            throw new DataGridException("The session is not transacted");
        }
        for (Runnable r : pending) {
            r.run();
        }
        pending.clear();
    }

    public synchronized void rollback() throws DataGridException {
        check();
        if (!transacted) {
            throw new DataGridException("The session is not transacted");
        }
        pending.clear();
    }

    @Override
    public void close() throws DataGridException {
        closed = true;
    }
}

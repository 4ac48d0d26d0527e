// Stand-in for a connection to a data grid: sessions and the grid's metadata.
package com.tibco.datagrid;

import java.util.Properties;

public class Connection implements AutoCloseable {
    final Grid grid;
    private volatile boolean closed;

    Connection(Grid grid) {
        this.grid = grid;
    }

    void check() throws DataGridException {
        if (closed) {
            throw new DataGridException("The connection to data grid " + grid.name + " is closed");
        }
    }

    /** A session; with com.tibco.tibdg.transacted=true its writes wait for commit(). */
    public Session createSession(Properties properties) throws DataGridException {
        check();
        return new Session(this, properties != null && Boolean.parseBoolean(properties.getProperty("com.tibco.tibdg.transacted")));
    }

    public GridMetadata getGridMetadata() throws DataGridException {
        check();
        return new GridMetadata(grid);
    }

    @Override
    public void close() throws DataGridException {
        closed = true;
    }
}

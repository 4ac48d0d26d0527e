package com.melnodor.sb.jdbc.activevoice;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Wrapper on top of a connection that closes the connection after the data source's idle timeout
 * (in milliseconds) if not accessed.
 */
public class TimeoutConnection {
    private volatile Connection conn;
    private final String dataSourceName;
    private TimeoutThread timeoutThread;
    private final DataSourceInfo info;

    /**
     * Initialize the connection.  If the idle timeout is greater than 0 and connections are not pooled,
     * creates a new thread that closes the connection if not used within the timeout.
     * @param info the data source to connect to
     * @throws StreamBaseException
     */
    public TimeoutConnection(DataSourceInfo info) throws StreamBaseException {
        this.conn = info.getConnection();
        this.dataSourceName = info.getDataSourceName();
        this.info = info;

        long timeout = info.getIdleTimeout();
        if (timeout > 0 && !info.poolConnections()) {
            timeoutThread = new TimeoutThread(timeout, info.getDataSourceName());
            timeoutThread.start();
        }
    }

    /**
     * Get the conn, and if this conn can time out, update the last access time
     * @return conn, or null if it has been closed
     */
    public Connection getConnection() {
        if (timeoutThread != null) {
            timeoutThread.accessConnetion();
        }
        return conn;
    }

    /**
     * Check with the data source whether the connection is closed or no longer valid.
     */
    public boolean isClosed() {
        return (conn == null || !info.isValid(conn));
    }

    /**
     * Get autocommit, and update the last access time if this conn could timeout
     */
    public boolean getAutoCommit() throws SQLException {
        return getConnection().getAutoCommit();
    }

    /**
     * Commit, and update the last access time if this conn could timeout
     */
    public void commit() throws SQLException {
        getConnection().commit();
    }

    /**
     * Rollback, and update the last access time if this conn could timeout
     */
    public void rollback() throws SQLException {
        getConnection().rollback();
    }

    /** Close the connection and kill the timeout thread, if there is one. */
    public void close() {
        if (timeoutThread != null) {
            timeoutThread.done();
        } else {
            closeImpl();
        }
    }

    private void closeImpl() {
        info.actuallyReleaseConnection(conn);
        conn = null;
        Msg.debug("Connection closed {0}", new Object[] { dataSourceName });
    }

    private class TimeoutThread extends Thread {
        private final long timeout;
        private volatile long lastAccessTime;
        private boolean done = false;

        public TimeoutThread(long timeout, String dbSource) {
            super(dbSource + "_TimeoutThread");
            this.timeout = timeout;
            this.lastAccessTime = System.currentTimeMillis();
        }

        @Override
        public void run() {
            try {
                while (!done) {
                    long now = System.currentTimeMillis();
                    long delta = now - lastAccessTime;
                    if (delta < timeout) {
                        Util.wait(this, timeout - delta);
                    } else {
                        if (Msg.debug())
                            Msg.debug("Connection timed out after {0} ms", new Object[] { delta });
                        done = true;
                    }
                }
            } finally {
                closeImpl();
            }
        }

        public void accessConnetion() {
            lastAccessTime = System.currentTimeMillis();
        }

        public void done() {
            done = true;
            Util.notify(this);
        }
    }
}

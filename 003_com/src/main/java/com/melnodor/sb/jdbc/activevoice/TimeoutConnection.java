/*
 * Wraps a JDBC connection taken from a DataSourceInfo. For non-pooled sources with a positive idle
 * timeout, a background thread releases the connection once it has gone unused for that long.
 * Every getConnection call resets the idle countdown, and that includes the calls made by
 * getAutoCommit, commit and rollback. The connection is released through closeImpl, which close
 * runs directly when there is no timer thread, and which the timer thread runs itself as it exits.
 */
package com.melnodor.sb.jdbc.activevoice;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * This is a wrapper for the connection that provides an extra thread that 
 * will close the connection after an idle timeout, or never close it if 
 * a timeout of 0 is specified.
 */
public class TimeoutConnection {

    /**
     * Volatile because the timer thread sets it to null while caller threads read it; null means
     * the connection has been released, and getConnection then returns null.
     */
    private volatile Connection conn;
    private TimeoutThread timeoutThread;
    private final DataSourceInfo info;
    private final String dataSourceName;
    
    public TimeoutConnection(DataSourceInfo info) throws StreamBaseException {
        this.conn = info.getConnection();
        this.dataSourceName = info.getDataSourceName();
        this.info = info;
        // Pooled connections never get a timer, even with a positive timeout, so close releases
        // them at once; a timeout of 0 or less also means no timer.
        if (info.getIdleTimeout() > 0 && !info.poolConnections()) {
            timeoutThread = new TimeoutThread(info.getIdleTimeout(), 
                                              info.getDataSourceName());
            timeoutThread.start();
        }
    }

    public Connection getConnection() {
        if (timeoutThread != null) {
            // Recording the access time here pushes the idle deadline back before the connection
            // is handed out.
            timeoutThread.accessConnetion();
        }
        return conn;
    }
    
    public boolean isClosed() {
        // A connection that is still held also counts as closed when the data source reports it
        // invalid.
        return(conn == null || !info.isValid(conn));
    }

    public boolean getAutoCommit() throws SQLException {
        return getConnection().getAutoCommit();
    }

    public void commit() throws SQLException {
        getConnection().commit();
    }
    
    public void rollback() throws SQLException {
        getConnection().rollback();
    }
    
    /**
     * With a timer, close only signals the thread; the thread leaves its loop and releases the
     * connection in its finally block, so the release happens on that thread, shortly after this
     * returns.
     */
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
        Msg.debug("Connection closed {0}", dataSourceName);
    }
    
    /**
     * TimeoutThread closes the connection after the idle time.
     */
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
                while(!done) {
                    long now = System.currentTimeMillis();
                    long delta = now - lastAccessTime;
                    // Example: with a timeout of 30000 ms and the last access 10000 ms ago, delta
                    // is 10000, so the thread waits 20000 ms and then rechecks, since an access
                    // during the wait moves lastAccessTime forward.
                    if (delta < timeout) {
                        Util.wait(this, timeout - delta);
                    } else {
                        if (Msg.debug()) {
                            Msg.debug("Connection timed out after {0} ms", delta);
                        }
                        done = true;
                    }
                }
            } finally {
                // Runs whether the loop ends by timeout, by done(), or by an exception from the
                // wait, so the connection is released in each case.
                closeImpl();
            }
        }

        public void accessConnetion() {
            lastAccessTime = System.currentTimeMillis();
        }

        /**
         * Notifying wakes the waiting thread so that close takes effect without waiting out the
         * rest of the timeout.
         */
        public void done() {
            done = true;
            Util.notify(this);
        }
    }
}

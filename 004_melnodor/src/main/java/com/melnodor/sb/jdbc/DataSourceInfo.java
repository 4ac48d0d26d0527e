package com.melnodor.sb.jdbc;

import com.melnodor.sb.StreamBaseException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The information needed to access a JDBC database.
 */
public interface DataSourceInfo { 
    /**
     * These are the settings a JDBC data source exposes for connecting, pooling, batching and
     * reconnecting.
     */
    String getURI();
    Properties getProperties();
    
    String getDriverClass();
    
    int getTimeout();
    long getQueryTimeoutMs();

    String getDataSourceName();
    /**
     * This returns Integer rather than int, so the value may be null.
     */
    Integer getFetchSize();
    /**
     * When true, EvaluatorFactory builds a VerticaEvaluator and rejects batching combined with
     * reconnect.
     */
    boolean isVertica();
    
    boolean shareConnections();
    boolean poolConnections();
    int getMaximumPooledConnections();
    int getMinimumPooledConnections();
    int getInitialPooledConnections();
    int getConnectionWaitTimeoutMilliseconds();

    int getBatchSize();    
    long getBatchTimeout();

    /**
     * This is a raw List, so its element type is not fixed by this interface.
     */
    List getRetrySQLStates();

    /**
     * Return true if this connection is valid, false if the connection has timed out
     * and should be closed.
     */
    boolean isValid(Connection conn);

    /**
     * If the database does not send NULL for 00-00-00 00:00:00 date, we include
     * a map that indicates what the database default is.
     */
    Map getZeroOverrides();

    /**
     * If true, put single-quotes around string values inside the bindings
     */
    boolean quoteStrings();
    
    /**
     * Return an int to indicate what the return type of the stored procedure is.
     */
    int storedProcReturnType();
    
    Connection getConnection() throws StreamBaseException;
    Connection getConnection(int timeout) throws StreamBaseException;    
    List<Connection> getOpenConnections();

    /**
     * Release the connection (for reuse or actual release)
     */
    void releaseConnection(Connection c);
    
    /**
     * Actually release the connection (for connection pooling, which will
     * usually reuse connections instead of closing them rapidly.)
     */
    void actuallyReleaseConnection(Connection c);

    boolean isReconnectError(String msg);
    /**
     * numTypecheckReconnectAttempts is a separate count from numReconnectAttempts; which one
     * applies depends on the caller.
     */
    int numReconnectAttempts();
    int numTypecheckReconnectAttempts();
    long reconnectSleep();

    boolean canReconnect();

    String getEncodedText();
    long getIdleTimeout();
    boolean attemptTransactionIsolation();
    
    Statement getStatement(Connection conn) throws SQLException;
    PreparedStatement getPreparedStatement(Connection conn, String sql) throws SQLException;
    CallableStatement getCallableStatement(Connection conn, String sql) throws SQLException;
    void releaseStatement(Connection conn, Statement st, String sql);
    boolean releaseIfPooled(Connection conn, Statement st, String sql);
}

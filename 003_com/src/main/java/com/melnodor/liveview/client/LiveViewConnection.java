package com.melnodor.liveview.client;

import java.util.Collection;

/**
 * A connection to a LiveView server: its tables, queries, publishing and table administration.
 */
public interface LiveViewConnection
{
    /**
     * Registers a query; its events, failures included, go to the listener.
     */
    Query registerQuery(QueryConfig config, QueryListener listener);

    Table getTable(String tableName) throws LiveViewException;

    Collection<Table> listTables() throws LiveViewException;

    TableAdminManager getTableAdminManager();

    boolean isConnected();

    /**
     * Checks that the server still answers.
     */
    void ping() throws LiveViewException;

    void close();
}

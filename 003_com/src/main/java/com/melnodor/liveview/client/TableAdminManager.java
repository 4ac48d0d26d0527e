package com.melnodor.liveview.client;

import com.melnodor.sb.Schema;

import java.util.List;

/**
 * Creates, starts and drops the server's tables. A created table is defined; a started one takes data.
 */
public interface TableAdminManager
{
    /**
     * A table of the schema; the first index names its key fields.
     */
    void createTable(String tableName, String description, Schema schema, List<List<String>> indices)
            throws LiveViewException;

    /**
     * A table holding the result of a query over another table.
     */
    void createAggregateTable(String tableName, String description, QueryConfig query, List<List<String>> indices)
            throws LiveViewException;

    void startTables(String... tableNames) throws LiveViewException;

    void dropTables(String... tableNames) throws LiveViewException;
}

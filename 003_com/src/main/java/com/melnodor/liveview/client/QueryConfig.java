package com.melnodor.liveview.client;

import com.melnodor.liveview.client.util.QueryUtil;

/**
 * What a query asks: its query string ("select ... from table [where predicate]") and its type.
 */
public class QueryConfig
{
    private String queryString;
    private LiveViewQueryType queryType = LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS;

    public QueryConfig setQueryString(String queryString)
    {
        this.queryString = queryString;
        return this;
    }

    /**
     * Selects every field of the table's rows for which the predicate holds (all rows for an empty one).
     */
    public QueryConfig setQuery(String tableName, String predicate)
    {
        return setQueryString(QueryUtil.getQueryString(tableName, predicate));
    }

    public QueryConfig setQueryType(LiveViewQueryType queryType)
    {
        this.queryType = queryType;
        return this;
    }

    public String getQueryString()
    {
        return queryString;
    }

    public LiveViewQueryType getQueryType()
    {
        return queryType;
    }

    @Override
    public String toString()
    {
        return queryType + " " + queryString;
    }
}

package com.melnodor.liveview.client.util;

import com.melnodor.sb.util.Util;

/**
 * Builds LiveView query strings.
 */
public class QueryUtil
{
    private QueryUtil()
    {
    }

    /**
     * "select * from table where predicate", or without the where clause for an empty predicate.
     */
    public static String getQueryString(String tableName, String predicate)
    {
        return Util.isEmpty(predicate) ? "select * from " + tableName
                : "select * from " + tableName + " where " + predicate;
    }
}

package com.melnodor.sb.jdbc;

import com.melnodor.sb.StreamBaseException;

/**
 * Finds the DataSourceInfo for a named data source.
 *
 */
public interface JDBCConnectionProvider { 

    /**
     * Return the data source info for the named source
     * @param dataSourceName name of data source desired
     * @return data source information containing connect information
     * @throws StreamBaseException if the data source cannot be provided
     */
    DataSourceInfo getDataSource(String dataSourceName) throws StreamBaseException;
}

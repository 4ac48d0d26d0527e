/*
 * Runs a query by executing the SQL text held in the operator on a plain Statement rather than a
 * prepared one. The rows are stored in the inherited resultSet, which JdbcSelect.produceOutputs
 * pushes downstream. The data source's fetch size, when set, is applied to that Statement, and
 * connection setup adds nothing.
 */
package com.melnodor.sb.jdbc.activevoice;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Msg;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * ActiveVoice implementation of the SQL Select operation for Vertica.
 */
public abstract class VerticaSelect extends JdbcSelect {

    public VerticaSelect(RuntimeEnv runtimeEnv, String sql, DataSourceInfo dataSourceInfo,
            boolean useCallableStatements, boolean usePrepareCall, int outputColumn,
            String originalDataSourceEncoding, int queryTimeoutMs) throws StreamBaseException {
        super(runtimeEnv, sql, dataSourceInfo, useCallableStatements, usePrepareCall, outputColumn,
                originalDataSourceEncoding, queryTimeoutMs);
    }

    /**
     * Runs the query with an unprepared statement and the formatted SQL instead of a prepared statement.
     */
    @Override
    protected void execute() throws SQLException, StreamBaseException {
        Msg.debug("executing sql: {0}", new Object[] { getSql() });
        // The useCallableStatements and outputColumn settings passed to the constructor are not
        // consulted here, unlike in JdbcSelect.execute.
        resultSet = getStatement().executeQuery(getSql());
    }

    @Override
    protected void initConnection(Connection conn) throws SQLException {
    }

    @Override
    protected Statement getStatement() throws StreamBaseException, SQLException {
        Statement stmt = super.getStatement();
        // A null fetch size leaves the driver's default in place.
        if (getDataSourceInfo().getFetchSize() != null) {
            stmt.setFetchSize(getDataSourceInfo().getFetchSize());
        }
        return stmt;
    }
}

package com.melnodor.sb.jdbc.activevoice;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.runtime.ParallelModule;
import com.melnodor.sb.runtime.RuntimeEnv;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * ActiveVoice implementation of the SQL UPDATE operation for Vertica.
 */
public abstract class VerticaUpdate extends JdbcUpdate {

    /**
     * Constructs this operator implementation
     */
    public VerticaUpdate(RuntimeEnv runtimeEnv, ParallelModule parallelModule, String sql, DataSourceInfo dataSourceInfo,
            boolean useCallableStatements, boolean usePrepareCall, String originalDataSourceEncoding,
            int queryTimeoutMs) throws StreamBaseException {
        super(runtimeEnv, parallelModule, sql, dataSourceInfo, useCallableStatements, usePrepareCall,
                originalDataSourceEncoding, queryTimeoutMs);
    }

    @Override
    protected void execute() throws SQLException, StreamBaseException {
        // Run the formatted SQL with an unprepared statement rather than a prepared one.
        Statement stmt = getStatement();
        stmt.execute(getSql());
    }

    @Override
    protected void initConnection(Connection conn) throws SQLException {
    }

}

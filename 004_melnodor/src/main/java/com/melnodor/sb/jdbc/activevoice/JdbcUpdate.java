/*
 * Executes a SQL update by running the statement obtained from JdbcBase. Commit and output
 * handling are inherited unchanged from JdbcBase, and the class stays abstract so that generated
 * code supplies the remaining members.
 */
package com.melnodor.sb.jdbc.activevoice;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.runtime.ParallelModule;
import com.melnodor.sb.runtime.RuntimeEnv;

import java.sql.SQLException;

/**
 * ActiveVoice implementation of SQL Update.
 */
public abstract class JdbcUpdate extends JdbcBase {

    public JdbcUpdate(RuntimeEnv runtimeEnv, ParallelModule parallelModule, String sql, DataSourceInfo dataSourceInfo,
            boolean useCallableStatements, boolean usePrepareCall, String originalDataSourceEncoding,
            int queryTimeoutMs) throws StreamBaseException {
        super(runtimeEnv, sql, dataSourceInfo, useCallableStatements, usePrepareCall, originalDataSourceEncoding,
                queryTimeoutMs);
    }

    @Override
    protected void execute() throws SQLException, StreamBaseException {
        // execute() is used rather than executeUpdate(), so any SQL is accepted and the update
        // count or result it produces is not read here.
        getPreparedStatement().execute();
    }
}

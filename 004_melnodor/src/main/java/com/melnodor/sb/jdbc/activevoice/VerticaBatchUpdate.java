/*
 * Batches updates as plain SQL text. For each input, the generated callSetStatement fills the SQL
 * with that input's values, and the resulting text is added to the batch of the shared Statement.
 * The connection is switched to manual commit when it is initialised, so executeBatch sends the
 * batch and then commits it explicitly.
 */
package com.melnodor.sb.jdbc.activevoice;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.runtime.ParallelModule;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Msg;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * ActiveVoice implementation of a batch update operation on Vertica with autocommit set to false
 */
public abstract class VerticaBatchUpdate extends JdbcBatchUpdate {

    public VerticaBatchUpdate(RuntimeEnv runtimeEnv, ParallelModule parallelModule, String sql,
            DataSourceInfo dataSourceInfo, boolean useCallableStatements, boolean usePrepareCall,
            String originalDataSourceEncoding, int queryTimeoutMs) throws StreamBaseException {
        super(runtimeEnv, parallelModule, sql, dataSourceInfo, useCallableStatements, usePrepareCall,
                originalDataSourceEncoding, queryTimeoutMs);
    }

    @Override
    protected void addBatchItem(DataClassBase input) throws SQLException, StreamBaseException {
        // Batch items are added as unprepared SQL via Statement.addBatch().
        callSetStatement(input);
        // getSql() must be read after callSetStatement, because that call replaces the SQL with
        // the text formatted for this input; reversing the two would batch the previous input's
        // SQL.
        getStatement().addBatch(getSql());
    }

    @Override
    protected void initConnection(Connection conn) throws SQLException {
        // With autocommit off, nothing reaches the database permanently until the commit in
        // executeBatch.
        conn.setAutoCommit(false);
    }

    @Override
    protected void executeBatch() throws SQLException, StreamBaseException {
        Statement stmt = getStatement();
        // The update counts returned for the batch are not inspected.
        stmt.executeBatch();

        // Autocommit is off, so commit the batch explicitly.
        commit();
        Msg.debug("Vertica batch execute and commit");
    }
}

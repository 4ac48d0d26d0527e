package com.melnodor.sb.jdbc.activevoice;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * ActiveVoice implementation of a SQL Select statement
 */
public abstract class JdbcSelect extends JdbcBase {
    private final int outputColumn;
    protected ResultSet resultSet;

    public JdbcSelect(RuntimeEnv runtimeEnv, String sql,
            DataSourceInfo dataSourceInfo, boolean useCallableStatements,
            boolean usePrepareCall, int outputColumn,
            String originalDataSourceEncoding, int queryTimeoutMs)
            throws StreamBaseException {
        super(runtimeEnv, sql, dataSourceInfo, useCallableStatements,
                usePrepareCall, originalDataSourceEncoding, queryTimeoutMs);
        this.outputColumn = outputColumn;
    }

    @Override
    protected void execute() throws SQLException, StreamBaseException {
        PreparedStatement stmt = getPreparedStatement();
        if (getUseCallableStatements()) {
            stmt.execute();
            if (outputColumn != 0) {
                resultSet = getCallableResultSet(outputColumn);
            } else {
                resultSet = stmt.getResultSet();
            }
        } else {
            resultSet = stmt.executeQuery();
        }
    }

    @Override
    protected void commit() throws SQLException {
    }

    @Override
    protected void produceOutputs(DataClassBase input) throws SQLException,
            EvalException {
        try {
            ResultSet rs = getResultSet();
            if ((rs == null) || (!rs.next())) {
                if (rs == null) {
                    Msg.debug("The result set was null, probably because a stored procedure never called SELECT");
                }

                Msg.debug2("No results for query");
                callPushNullOutput(input);
            } else {
                do {
                    callPushResultsDownstream(input);
                } while (rs.next());
            }
        } finally {
            closeResultSet();
        }
    }

    /**
     * Code-generated method that pushes the current row of the query results downstream.
     * 
     * @see #getResultSet()
     */
    public abstract void callPushResultsDownstream(DataClassBase input)
            throws EvalException;

    /**
     * Called by the generated code to get the JDBC result set from a SELECT statement.
     * 
     * @return the result set associated with running this SELECT.
     */
    public ResultSet getResultSet() {
        return resultSet;
    }

    @Override
    protected PreparedStatement getPreparedStatement() throws SQLException,
            StreamBaseException {
        PreparedStatement stmt = super.getPreparedStatement();
        if (getDataSourceInfo().getFetchSize() != null) {
            stmt.setFetchSize(getDataSourceInfo().getFetchSize());
        }
        return stmt;
    }

    /**
     * Close the result set that was opened from the last call to getResultSet() and then immediately
     * commit any work done in the statement.
     */
    protected void closeResultSet() throws SQLException {
        Util.close(resultSet);
        resultSet = null;
        super.commit();
    }
}

package com.melnodor.sb.jdbc.activevoice;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Msg;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Default SQL select parent class for Vertica queries
 * The main difference with the standard jdbc query is that initConnection doesn't call
 * setAutoCommit
 */
public abstract class VerticaSelect extends JdbcSelect {
    
    /**
     * Designated constructor
     */
    public VerticaSelect(RuntimeEnv env,
                             String statement, 
                             DataSourceInfo info, 
                             boolean useCallableStatements,
                             boolean usePrepareCall,
                             int outputColumn, 
                             String originalDataSourceEncoding, 
                             int queryTimeoutMs) throws StreamBaseException {
        super(env, statement, info, useCallableStatements, usePrepareCall, outputColumn, originalDataSourceEncoding, queryTimeoutMs);
    }
    
    /**
     * We do not call setAutoCommit here, compared to the standard queries
     */
    @Override protected void initConnection(Connection c) throws SQLException {
        // do nothing
    }
    
    /**
     * Executing the query
     */
    @Override protected void execute() throws SQLException, StreamBaseException {
        String sql = getSql();
        Msg.debug("executing sql: {0}", sql);
        resultSet = getStatement().executeQuery(sql);
    }


    /**
     * Get the main statement related to this query
     * Compared to the default implementation, we set the fetch size
     */
    @Override protected Statement getStatement() throws StreamBaseException, SQLException {
        Statement stmt = super.getStatement();
        if(getDataSourceInfo().getFetchSize() != null) {
            stmt.setFetchSize(getDataSourceInfo().getFetchSize());
        }
        return stmt;
    }

}

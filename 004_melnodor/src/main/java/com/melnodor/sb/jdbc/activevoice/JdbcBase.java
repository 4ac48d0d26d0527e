package com.melnodor.sb.jdbc.activevoice;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This is the base class for JDBC Base code. 
 *   Functionality not found here is adapted by subclasses such as JdbcUpdate or JdbcBatchUpdate. 
 */
public abstract class JdbcBase {

    /**
     * Upper bound in milliseconds for the doubling back-off returned by retry: 1, 2, 4, ... up to
     * 60000.
     */
    private static final int MAX_SLEEP_TIME = 60000;
    
    private final RuntimeEnv runtimeEnv;
    private String sql;
    private final DataSourceInfo dataSourceInfo;
    private boolean useCallableStatements;
    /**
     * Null until getConnection first runs, and again after a pooled release or closeConnection.
     */
    private TimeoutConnection conn;
    /**
     * Hash of the connection the cached statement was built on. A different hash from
     * getConnection forces a new statement. Reset to 0 on a pooled release.
     */
    private int connectionHash;

    protected Statement executeStatement;
    private final boolean usePrepareCall;
    private final int queryTimeoutMs;

    /**
     * Last exception handled by retry, and how many times in a row its message repeated. Both are
     * cleared only after a successful execRetryLoop.
     */
    private Exception lastExecuteQueryException = null;
    private int numRepeatExceptions = 0;

    /**
     * The encoding the application was built against must equal the data source's current encoding
     * exactly, or construction fails. A null originalDataSourceEncoding throws
     * NullPointerException.
     */
    public JdbcBase(RuntimeEnv runtimeEnv, String sql, DataSourceInfo dataSourceInfo, boolean useCallableStatements, boolean usePrepareCall, String originalDataSourceEncoding, int queryTimeoutMs)
    throws StreamBaseException {
        this.runtimeEnv = runtimeEnv;
        this.sql = sql;
        this.dataSourceInfo = dataSourceInfo;
        this.useCallableStatements = useCallableStatements;
        this.usePrepareCall = usePrepareCall;
        this.queryTimeoutMs = queryTimeoutMs;
        
        /* compile, and runtime, check on configuration */
        if (!originalDataSourceEncoding.equals(dataSourceInfo.getEncodedText())) {
            throw new StreamBaseException(
                    Msg.format("data-source {0} has been modified since this application was compiled: previously {1}\n now {2}",
                            new Object[] { dataSourceInfo.getDataSourceName(),
                                    originalDataSourceEncoding, dataSourceInfo.getEncodedText() }));
        }
    }

    /**
     * Binds the input, executes with retries, then produces outputs. Any failure surfaces as
     * EvalException, and the connection is released on every path.
     */
    public void run(DataClassBase input)
    throws EvalException {
        try {
        	setStatementFromInput(input);
        	execRetryLoop(input);

        	/* prep any outputs */
        	produceOutputs(input);

        } catch (Exception ex) {
            throwEvalException(ex);
        } finally {
        	releaseConnection();
        }

    }

    protected void setStatementFromInput(DataClassBase input)
    throws EvalException {
    	callSetStatement(input);
    }

    public void registerOutParameter(int outputColumn)
    throws SQLException, StreamBaseException {
        getCallableStatement(outputColumn).registerOutParameter(outputColumn, getDataSourceInfo().storedProcReturnType());
    }

    public abstract void callSetStatement(DataClassBase input)
    throws EvalException;
    
    protected abstract void callHandleError(EvalException ex);

    /**
     * Each attempt runs on an executor thread while this thread waits on a latch. Failed attempts
     * loop through retry while canRetry allows. After a success that needed retries, one success
     * tuple is emitted.
     */
    protected final void execRetryLoop(DataClassBase input)
    throws Exception {
    	int numRetries = 0;
        int sleepTime = 1;
        
        // The query runs on a separate thread so that a blocked query can be abandoned
        // once the query timeout has elapsed.
        ExecutorService executorService = runtimeEnv.getExecutorService();
        while(true) {
            // A fresh latch and runnable per attempt, so an abandoned attempt can never signal or
            // report into a later one.
            CountDownLatch finished = new CountDownLatch(1);
            ExecuteRunnable runnable = new ExecuteRunnable(finished);
            executorService.submit(runnable);
            boolean completedSafely;
            // Zero means wait with no limit. The value is the constructor's timeout if positive,
            // otherwise the data source's.
            if (getQueryTimeoutMs() == 0) {
                // No timeout, just wait for completion.
                finished.await();
                completedSafely = true;
            } else {
                // try to wait until query completed, with a timeout.
                completedSafely = finished.await(getQueryTimeoutMs(), TimeUnit.MILLISECONDS);
            }
            
            //Timeout handling.
            if(completedSafely == false) {
                // The thread working on this query is abandoned; it must not commit.
                // Generate error
                synchronized (runnable) {
                    runnable.timeout = true;
                }
                // runnable.timeout is set before this, so the abandoned worker skips its commit if
                // execute finishes late.
                throwExecException(new SQLException(Msg.format("Query timeout after {0} milliseconds", getQueryTimeoutMs())));
                continue;
            }

            //Success - proceed to business at hand
            if(runnable.ex == null) {
                break;
            }
            
            if (canRetry(numRetries))
            {
                // Only the first failure of a run emits the attempt tuple. A long retry sequence
                // yields one attempt tuple and at most one success tuple.
                if (numRetries == 0)        // the first only
                {
                	emitReconnectAttemptErrorTuple(runnable.ex);
                }
                Msg.debug("Retry number {0}", numRetries + 1);
                // retry returns the doubled sleep time for the next failure.
                sleepTime = retry(sleepTime, runnable.ex, input);
                numRetries++;
            } else {
                throwExecException(runnable.ex);  // can throw exception
            }
        }
        if (numRetries != 0)            // only after a successful retry
        {
        	emitReconnectSuccessErrorTuple();
        }

        lastExecuteQueryException = null;
        numRepeatExceptions = 0;
    }
    
    /**
     * Retry is allowed under the limit, always when maxRetries is -1, and always while the
     * connection is closed, whatever the count.
     */
    private boolean canRetry(int numRetries) {
        return numRetries < maxRetries() || maxRetries() == -1 || (conn != null && conn.isClosed());
    }
    
    
    /**
     * push the statement to the database.
     * @throws SQLException
     * @throws StreamBaseException
     */
    protected abstract void execute() throws SQLException, StreamBaseException;

    /**
     * Analyze inputs and prep the corresponding output.
     */
    protected void produceOutputs(DataClassBase input) throws SQLException, EvalException {
    	callPushNullOutput(input);
    }

    public abstract void callPushNullOutput(DataClassBase input) throws EvalException;

    /**
     * Called on shutdown to make sure all outstanding resources are freed cleanly.
     */
    public void shutdown()
    {
        close();
    }

    /**
     * Get an SQL Statement from the DB source associated with the given {@link DataSourceInfo}.
     */
    protected Statement getStatement() throws StreamBaseException, SQLException {
        // Rebuilt when nothing is cached or the connection changed. Vertica gets a plain Statement
        // from the data source; other sources get a prepared or callable one.
        if (executeStatement == null || connectionHash != getConnection().hashCode()) {
            if (getDataSourceInfo().isVertica()) {
                executeStatement = dataSourceInfo.getStatement(getConnection());
                Msg.debug("Vertica statement create, source {0}, sql {1} for {2}", dataSourceInfo.getDataSourceName(), sql, this);
            } else {
                executeStatement = getPreparedStatement();
            }
        }

        return executeStatement;
    }

    /**
     * Get a SQL Prepared Statement from the DB source associated with the given {@link DataSourceInfo}.
     * Note: For stored procedure calls requiring output parameters, use {@link #getCallableStatement(int)}.
     */
    protected PreparedStatement getPreparedStatement()
            throws SQLException, StreamBaseException {
        if (executeStatement == null || connectionHash != getConnection().hashCode()) {

            // A callable statement is needed for out parameters to be registered through
            // getCallableStatement.
            if (usePrepareCall) {
                executeStatement = dataSourceInfo.getCallableStatement(
                        getConnection(), sql);
            } else {
                executeStatement = dataSourceInfo.getPreparedStatement(
                        getConnection(), sql);
            }
            Msg.debug("Statement create, source {0}, sql {1} for {2}", dataSourceInfo.getDataSourceName(), sql, this);
            if(getQueryTimeoutMs() > 0) {
                // Rounds up to whole seconds so a positive timeout never becomes 0, which JDBC
                // treats as no limit. 1500 ms gives 2 s; 1 ms gives 1 s.
                int queryTimeoutSeconds = (int) Math.ceil((double)getQueryTimeoutMs() / 1000);
                executeStatement.setQueryTimeout(queryTimeoutSeconds);
            }            
        }

        return (PreparedStatement) executeStatement;
    }

    /**
     * Get a SQL Stored Procedure from the DB source associated with the given {@link DataSourceInfo},
     * so output parameters can be registered with {@link CallableStatement#registerOutParameter(int col, int sqlType)}.
     */
    protected CallableStatement getCallableStatement(int outputColumn)
            throws SQLException, StreamBaseException {
        PreparedStatement stmt = getPreparedStatement();
        if (stmt instanceof CallableStatement)
        {
            return (CallableStatement) stmt;
        }
        // Reached when the cached statement is not callable.
        throw new StreamBaseException("Invalid stored procedure, check type of output parameter to ensure that it is a resultset.");

    }

    protected ResultSet getCallableResultSet(int outputColumn)
            throws SQLException, StreamBaseException {
        // The out parameter is accepted only if it is a ResultSet. Anything else throws
        // InvalidStoredProcedureOutput naming the column.
        Object outputResult = getCallableStatement(outputColumn).getObject(outputColumn);
        if (outputResult instanceof ResultSet)
        {
            return (ResultSet) outputResult;
        }
        
        throw new InvalidStoredProcedureOutput(outputColumn);
    }
    
    private class InvalidStoredProcedureOutput extends StreamBaseException
    {

        public InvalidStoredProcedureOutput(int outputColumn)
        {
            super(Msg.format("Invalid stored procedure, check type of output parameter {0} to ensure that it is a resultset.", outputColumn));
        }
        
    }

    /**
     * Get a SQL connection from the DB source associated with the given {@link DataSourceInfo}.
     */
    protected final Connection getConnection() throws SQLException,
            StreamBaseException {
        // A closed connection is handed back to the data source before replacement. The new
        // connection's hash is recorded so cached statements get rebuilt, and initConnection runs
        // once per new connection.
        if (conn == null || conn.isClosed()) {
            if (conn != null) {
                Msg
                        .debug("Connection recreate because it is closed for {0}",
                                this);
                dataSourceInfo.actuallyReleaseConnection(conn.getConnection());
            }
            conn = new TimeoutConnection(dataSourceInfo);
            Msg.debug("Connection create, source {0} for {1}", dataSourceInfo
                    .getDataSourceName(), this);
            connectionHash = conn.getConnection().hashCode();
            initConnection(conn.getConnection());
        }
        return conn.getConnection();
    }

    /**
     * Do some set up work on the database connection.  Derived classes 
     * can override this method to set connection values that are different 
     * from the defaults.
     * @param conn The connection to set up.
     * @throws SQLException
     */
    protected void initConnection(Connection conn) throws SQLException {
        /* try setting transaction-isolation level */
        try {
            // Isolation is set only when the data source allows it. Any failure is only logged, so
            // the connection is still used.
            if (dataSourceInfo.attemptTransactionIsolation()) {
                if (conn.getTransactionIsolation() != Connection.TRANSACTION_READ_COMMITTED) {
                    conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                }
            }
        } catch (Throwable e) {
            Msg.warn("Failed to set transaction isolation: {0}", e);
        }
    }

    protected void releaseConnection() {
        if (conn != null) {
            // Fields are cleared only when the data source reports a pooled release; otherwise the
            // connection and statement stay cached for the next run.
            if (dataSourceInfo.releaseIfPooled(conn.getConnection(),
                    executeStatement, sql)) {
                executeStatement = null;
                conn = null;
                connectionHash = 0;
            }
        }
    }

    protected void close() {
        closeStatement();
        closeConnection();
    }

    protected void closeStatement() {
        Util.close(executeStatement);
        executeStatement = null;
    }

    protected void closeConnection() {
        if (conn != null) {
            conn.close();
            conn = null;
        }
    }

    /**
     * Commits only in manual-commit mode, but releases the connection either way.
     */
    protected void commit() 
    throws SQLException {
        if (conn != null && !conn.getAutoCommit()) {
            conn.commit();
            Msg.debug("Connection commit, source {0} for {1}",
                    dataSourceInfo.getDataSourceName(), this);
        }
        releaseConnection();
    }

    protected void rollback() throws SQLException {
        // Rollback errors are only logged, so retry goes on to classify the original exception.
        if (conn != null && !conn.isClosed() && !conn.getAutoCommit()) {
            try {
                conn.rollback();
                Msg.debug("Connection rollback, source {0} for {1}",
                        dataSourceInfo.getDataSourceName(), this);
            } catch (Exception ex) {
                Msg.debug(ex);
            }
        }
    }

    /**
     * Handles one failed attempt. It reconnects if the connection is missing or closed, or the data source
     * flags the message as a reconnect error. For a SQLException, it sleeps and retries only if
     * every distinct SQLSTATE in the chain is listed. Anything else is rethrown. Returns the next
     * sleep time.
     */
    protected int retry(int sleepTime, Exception ex, DataClassBase input) throws Exception
    {
        SQLException se = ex instanceof SQLException ? (SQLException) ex : null;
        rollback();
        boolean reconnect = conn == null || conn.isClosed()
                || (getDataSourceInfo().canReconnect() && dataSourceInfo.isReconnectError(ex
                        .getMessage()));
        
        if (reconnect) {
            Msg.error("Lost connection to DB {0} for {1}", dataSourceInfo
                    .getDataSourceName(), this);
            if (!reconnect()) {
                throwExecException(ex);
            }

            // check for repeated errors - if they recur more than the set number of times, throw the exception
            if (lastExecuteQueryException != null) {
                // Repeats are counted by equal message and reset on a different one. A limit of 0
                // disables the check. With a limit of 3, the fourth identical message in a row
                // arriving here throws.
                if (Objects.equals(lastExecuteQueryException.getMessage(),
                        ex.getMessage())) {
                    numRepeatExceptions++;
                } else {
                    numRepeatExceptions = 0;
                }
                if (CompilerProperties.getInstance().JDBC.MAX_REPEATED_EXCEPTIONS != 0
                        && numRepeatExceptions >= CompilerProperties
                                .getInstance().JDBC.MAX_REPEATED_EXCEPTIONS) {
                    throwEvalException(ex);
                }
            }
            // The statement built by reconnect has no parameters bound, so the input is bound
            // again.
            setStatementFromInput(input);
        } else if (se != null) {

            ArrayList<String> sqlStates = new ArrayList<String>();
            SQLException e = se;
            int retryMatches = 0;
            // Walks the getNextException chain, collecting each distinct non-null SQLSTATE once.
            do {
                if (e.getSQLState() != null
                        && !sqlStates.contains(e.getSQLState())) {
                    sqlStates.add(e.getSQLState());
                    if (getDataSourceInfo().getRetrySQLStates().contains(
                            e.getSQLState())) {
                        retryMatches++;
                    }
                }
                e = e.getNextException();
            } while (e != null);

            // Retries only if at least one state was found and all are in the retry list. States A
            // and B with only A listed gives 1 < 2, so a wrapper listing both states is thrown
            // with the original chained.
            if (sqlStates.size() == 0 || retryMatches < sqlStates.size()) {
                e = new SQLException(Msg.format(
                        "SQLSTATES: {0} REASON: {1}", sqlStates, se
                                .getMessage()));
                e.setNextException(se);
                throwExecException(e);
            }
            // Only this path sleeps; the reconnect path retries at once.
            Util.sleep(sleepTime);
        } else {
            throwExecException(ex);
        }

        // increase the sleep time
        sleepTime = Math.min(MAX_SLEEP_TIME, sleepTime * 2);
        lastExecuteQueryException = ex;
        return sleepTime;
    }
  
    /**
     * The default behaviour for JDBC is to just throw the exception passed one
     * level up by retry.  Subclasses may do extra work first; for example
     * {@link JdbcBatchUpdate} frees the current batch before rethrowing.
     * @param ex internal exception value.
     * @throws Exception code outside of retry should always throw, so the 
     *                  Operator knows there is a problem.
     */
    protected void throwExecException(Exception ex) throws Exception {
        // exceptions must be thrown from here so that processing of the data does not continue.
        throw ex;
    }

    /**
     * Closes both, then getStatement opens a new connection and statement. Failure is logged and
     * reported as false rather than thrown.
     */
    protected boolean reconnect() {
        try {
            closeStatement();
            closeConnection();
            getStatement();
            Msg.debug("Reconnection success, source {0} for {1}", dataSourceInfo
                    .getDataSourceName(), this);
            return true;
        } catch (Exception e) {
            Msg.debug(e);
            Msg.error("Reconnection failed, source {0} for {1}", dataSourceInfo
                    .getDataSourceName(), this);
        }
        return false;
    }

    protected DataSourceInfo getDataSourceInfo() {
        return dataSourceInfo;
    }

    protected boolean getUseCallableStatements() {
        return useCallableStatements;
    }

    protected int maxRetries() {
        return getDataSourceInfo().numReconnectAttempts();
    }

    protected String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    protected void throwEvalException(Exception e) throws EvalException {
    	if (e instanceof EvalException)
    	{
    		throw (EvalException)e;
    	}
    	throw new EvalException(e);
    }

    protected long getQueryTimeoutMs() {
        // The constructor value wins when positive; otherwise the data source's value applies.
        return queryTimeoutMs > 0 ? queryTimeoutMs : dataSourceInfo.getQueryTimeoutMs();
    }

    /**
     * Runs execute and commit off the caller's thread. Any exception is stored for the waiting
     * thread. The latch is counted down in finally, so the waiter is released even on failure.
     */
    private class ExecuteRunnable implements Runnable {
        private Exception ex;
        private volatile boolean timeout = false;
        private final CountDownLatch finished;
        
        public ExecuteRunnable(CountDownLatch finished) {
            this.finished = finished;
        }

        @Override
        public void run() {
            try {
                // Commit happens here, in the worker, so a timed-out attempt can skip it.
                JdbcBase.this.execute();
            
                // Do not commit if the waiting thread has already timed out.
                synchronized (this) {
                    if (!timeout)
                    {
                        JdbcBase.this.commit();
                    }
                }
            } catch (Exception e) {
                this.ex = e;
            } finally {
                // Signal the waiting thread that execution is done.
                finished.countDown();
                
            }
        }
    }
    
    /**
     * Emits an error tuple, indicating that we have lost a
     * database connection and are trying to reconnect.
     *
     * @param ex The exception indicating the lost connection.
     */
    private void emitReconnectAttemptErrorTuple(Exception ex)
    {
        callHandleError(new EvalException("Attempt reconnect to data source", ex));
    }

    /**
     * Emits an error tuple, indicating that we
     * have re-established a database connection.
     */
    private void emitReconnectSuccessErrorTuple()
    {
        callHandleError(new EvalException("Success reconnect to data source"));
    }
}

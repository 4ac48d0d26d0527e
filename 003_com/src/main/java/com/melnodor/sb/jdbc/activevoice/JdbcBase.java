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
 * This class hides the details of JDBC.
 * 
 * 1. Encapsulates the jdbc connection and statement handling
 * 2. Handles connection failure and retry
 * 3. Checks that the data source has not changed since the application was compiled.
 * 
 * Concrete subclasses define callSetStatement() to pass input values into the statement.
 */

public abstract class JdbcBase {

	
    private final RuntimeEnv runtimeEnv;
    private String sql;
    private final DataSourceInfo dataSourceInfo;	
	private boolean useCallableStatements;
	
	private TimeoutConnection conn;
    private int connectionHash;
    protected Statement executeStatement;
    private final boolean usePrepareCall;
    private final int queryTimeoutMs;
	
	private Exception lastExecuteQueryException = null;
    private int numRepeatExceptions = 0;
    private static final int MAX_SLEEP_TIME = 60000;

	public JdbcBase(RuntimeEnv runtimeEnv, String sql, 
			DataSourceInfo dataSourceInfo, boolean useCallableStatements, boolean usePrepareCall, 
					String originalDataSourceEncoding, int queryTimeoutMs) throws StreamBaseException {		
		this.runtimeEnv = runtimeEnv;
		this.sql = sql;
		this.dataSourceInfo = dataSourceInfo;
		this.useCallableStatements = useCallableStatements;
		this.usePrepareCall = usePrepareCall;
		this.queryTimeoutMs = queryTimeoutMs;

		// The encoding recorded at compile time must equal the data source's current encoding
		// exactly; any difference fails construction before any SQL runs.
		if (!originalDataSourceEncoding.equals(dataSourceInfo.getEncodedText())) {
			throw new StreamBaseException(
			Msg.format("data-source {0} has been modified since this application was compiled: previously {1}\n now {2}", 
					dataSourceInfo.getDataSourceName(), originalDataSourceEncoding, dataSourceInfo.getEncodedText()));
		}
	}
	
	private class InvalidStoredProcedureOutput extends StreamBaseException {
		public InvalidStoredProcedureOutput(int outputColumn) {
			super(Msg.format("Invalid stored procedure, check type of output parameter {0} to ensure that it is a resultset.", outputColumn));
		}
	}
	
	/**
	 * Executes the Sql with parameters taken from an input tuple
	 * @param input		Data tuple, may be null
	 * @throws EvalException 
	 */
	public void run(DataClassBase input) throws EvalException {
		try {
			setStatementFromInput(input);
			execRetryLoop(input);				
			// Outputs are produced only after the retry loop has finished without throwing.
			produceOutputs(input);			
		} catch (Exception ex) {
			throwEvalException(ex);		
		} finally {
			// Every run offers the connection back to the pool, even when setup, execution or
			// output failed.
			releaseConnection();
		}
	}
	
	/**
	 * Sets up the statement from the input
	 * @param input
	 * @throws EvalException
	 */
	protected void setStatementFromInput(DataClassBase input) throws EvalException {
		callSetStatement(input);
	}
	
	/**
	 * Registers an output parameter for a stored procedure
	 * @param outputColumn
	 * @throws SQLException
	 * @throws StreamBaseException
	 */
	public void registerOutParameter(int outputColumn) throws SQLException, StreamBaseException {
		getCallableStatement(outputColumn).registerOutParameter(outputColumn, getDataSourceInfo().storedProcReturnType());
	}
	
	/**
	 * Subclasses implement this method to extract any field values from input and pass them into the jdbc call
	 * @param input
	 * @throws EvalException
	 */
	public abstract void callSetStatement(DataClassBase input) throws EvalException;
	
	/**
	 * Subclass implements this in a way that allows us to pass data back to the operator and call handle-error.
	 */
	protected abstract void callHandleError(EvalException error);
	
    /**
     * Executes the query, retrying if needed. This can be a JDBC execute(),
     * addBatch(), or executeBatch() call.
     */
    protected final void execRetryLoop(DataClassBase input) throws Exception {
    	
        int numRetries = 0; // Number of retries for this cycle
        int sleepTime = 1; // Current sleep time in milliseconds
        ExecutorService executorService = runtimeEnv.getExecutorService();
    	
        while(true) {            
            // Each attempt gets a fresh latch and runnable, so an earlier attempt that finishes
            // late cannot release this wait or overwrite this attempt's exception.
            CountDownLatch finished = new CountDownLatch(1);
            ExecuteRunnable runnable = new ExecuteRunnable(finished);
            executorService.submit(runnable);
            
            boolean completedSafely;
            // A timeout of zero means wait without limit for execute and commit to finish.
            if ( getQueryTimeoutMs() == 0L ) {
                finished.await();
                completedSafely = true;
            } else {
                completedSafely = finished.await(getQueryTimeoutMs(), TimeUnit.MILLISECONDS);
            }
            
            if ( !completedSafely ) {
                // Tells the still-running attempt to skip its commit if it completes after this
                // wait has given up.
                synchronized ( runnable ) {
                    runnable.timeout = true;
                }
                throwExecException( new SQLException( Msg.format( "Query timeout after {0} milliseconds", getQueryTimeoutMs() ) ) );
                continue;
            }
            
        	// ex stays null only when both execute and commit returned normally.
        	if ( runnable.ex == null ) {
        	    break;
        	}
        	else if ( canRetry( numRetries ) ) {
        	    // Only the first failure in a cycle produces the reconnect-attempt error tuple;
        	    // the success tuple follows only if a later attempt succeeds.
        	    if ( numRetries == 0 ) {
        	        // This is the first failure we're trying to recover from.
        	        // Make an error tuple that reports it.
        	        emitReconnectAttemptErrorTuple( runnable.ex );
        	    }
        	    Msg.debug("Retry number {0}", numRetries+1);
            	// retry returns the doubled wait for the next attempt, so successive waits run 1,
            	// 2, 4 ... ms up to MAX_SLEEP_TIME.
            	sleepTime = retry( sleepTime, runnable.ex, input );
                numRetries++;
            }
            else {
            	throwExecException( runnable.ex );
            }
        }
        
        // If we got here, then we must have either succeeded and then committed, or we recovered successfully
        // and the commit is done.  So either way, the commit is done by now.
        if(numRetries != 0) {
            //successful reconnection after attempt
            //we are here because we have successfully executed an SQL
            emitReconnectSuccessErrorTuple();
        }
        // Any success clears repeat tracking, so a later identical failure starts counting from
        // zero.
        lastExecuteQueryException = null;
        numRepeatExceptions = 0;
    }

	/**
	 * True if we are allowed to retry, given the number of retries we have already done.
	 */
    private boolean canRetry(int numRetries) {
        // A maxRetries of -1 means unlimited retries; a connection that is already closed also
        // allows another attempt whatever the count.
        return numRetries < maxRetries() || maxRetries() == -1 || ( conn != null && conn.isClosed() );
    }
	
	/**
	 * Subclass implements execute here either as straight Select, update etc or as a stored procedure call.
	 * Abstract because update, select and batch update
	 * need different implementations.
	 */
    protected abstract void execute() throws SQLException, StreamBaseException;
	
	/**
	 * Subclasses call this to retrieve and output any resultsets.
	 * @param input Input data that has all fields to be passed through.
	 * @throws SQLException
	 * @throws EvalException
	 */
	protected void produceOutputs(DataClassBase input) throws SQLException, EvalException {
		callPushNullOutput(input);
	}
	
	public abstract void callPushNullOutput(DataClassBase input) throws EvalException;
	
	
	public void shutdown() {
		close();		
	}
		
	protected Statement getStatement() throws StreamBaseException, SQLException {
		// connectionHash identifies the connection the statement was built on; a replaced
		// connection forces a new statement. getConnection may itself open that new connection
		// here.
		if(executeStatement == null || connectionHash != getConnection().hashCode()) {
			// Vertica gets a plain statement from the data source, so no query timeout is set on
			// it by this method.
			if(getDataSourceInfo().isVertica() ) {
				executeStatement = dataSourceInfo.getStatement(getConnection());
				Msg.debug("Vertica statement create, source {0}, sql {1} for {2}", 
	                        dataSourceInfo.getDataSourceName(), sql, this);
			} else {
				executeStatement = getPreparedStatement();
			}
		}
		return executeStatement;
	}
	
	// low-level method to support subclasses that create their own prepared statements
	   protected PreparedStatement getPreparedStatement() throws SQLException, StreamBaseException {
	        if(executeStatement == null || connectionHash != getConnection().hashCode()) {
	            if(usePrepareCall) {
	                executeStatement = dataSourceInfo.getCallableStatement(getConnection(), sql);
	            } else {
	                executeStatement = dataSourceInfo.getPreparedStatement(getConnection(), sql);
	            }
	            Msg.debug("Statement create, source {0}, sql {1} for {2}", 
	                        dataSourceInfo.getDataSourceName(), sql, this);
	            if(getQueryTimeoutMs() > 0L) {
	            	// JDBC timeouts are whole seconds, so round up: 1500 ms gives 2 s and 1 ms
	            	// gives 1 s, never 0, which JDBC treats as no limit.
	            	int queryTimeoutSeconds = (int)Math.ceil(getQueryTimeoutMs()/1000.0);
	                executeStatement.setQueryTimeout(queryTimeoutSeconds);
	            }
	        }
	        return (PreparedStatement) executeStatement;
	    }
	protected CallableStatement getCallableStatement(int outputColumn) throws SQLException, StreamBaseException {
		PreparedStatement stmt= getPreparedStatement();
		// Only a statement built with usePrepareCall is callable; output parameters cannot be
		// registered or read on any other.
		if (stmt instanceof CallableStatement) {
			return (CallableStatement) stmt;
		} 
		throw new StreamBaseException(
				"Invalid stored procedure, check type of output parameter to ensure that it is a resultset.");

	}
	protected ResultSet getCallableResultSet(int outputColumn) throws SQLException, StreamBaseException {
		Object outputResult = getCallableStatement(outputColumn).getObject(outputColumn);
		if (outputResult instanceof ResultSet) {
			return (ResultSet) outputResult;
		} 
		throw new InvalidStoredProcedureOutput(outputColumn);

	}
	
	protected final Connection getConnection() throws SQLException, StreamBaseException {
		// A closed connection is handed back to the data source before a new one replaces it.
		if(conn == null || conn.isClosed()) {
			if(conn != null) {
				Msg.debug("Connection recreate because it is closed for {0}", this);
				dataSourceInfo.actuallyReleaseConnection(conn.getConnection());
			}
		    conn = new TimeoutConnection(dataSourceInfo);
	        Msg.debug("Connection create, source {0} for {1}", 
	                    dataSourceInfo.getDataSourceName(), this);
	        // Recorded so statement getters notice when their statement belongs to an older
	        // connection.
	        connectionHash = conn.getConnection().hashCode();
	        initConnection(conn.getConnection());
		}
		return conn.getConnection();
	}
	
	/**
	 * Called after the connection is created. By default this will set the
	 * transaction isolation to be read committed (but will ignore errors
	 * since we have no way to know how to identify unsupported isolation).
	 */
	protected void initConnection(Connection conn) throws SQLException
	{
	    // Any failure, including an unsupported isolation level, is logged and ignored so
	    // connection setup still completes.
	    try {
	        if ( dataSourceInfo.attemptTransactionIsolation() ) {
	            if (conn.getTransactionIsolation() != Connection.TRANSACTION_READ_COMMITTED) {
	                conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
	            }
	        }
	    }
	    catch ( Throwable e ) {
	        Msg.warn( "Failed to set transaction isolation: {0}", e );
	    }
	}
	
	protected void releaseConnection() {
		// Fields are cleared only when the data source took the connection back; otherwise
		// connection and statement stay held for the next run.
		if(conn != null && dataSourceInfo.releaseIfPooled(conn.getConnection(), executeStatement, sql)) {
			executeStatement = null;
			conn = null;
			connectionHash = 0;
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
		if(conn != null) {
			conn.close();
			conn = null;
		}
	}
	
    protected void commit() throws SQLException {
        // With auto-commit on, the driver has already committed each statement.
        if(conn != null && (!conn.getAutoCommit())) {
            conn.commit();
            Msg.debug("Connection commit, source {0} for {1}", 
                        dataSourceInfo.getDataSourceName(), this);
        }
        // Every commit ends by offering the connection back to the pool, so the next getConnection
        // may return a different connection.
        releaseConnection();
    }
	
    protected void rollback() throws SQLException {
        // Rollback errors are only logged, so retry can still decide whether to reconnect or
        // retry.
        if(conn != null && (!conn.isClosed()) && (!conn.getAutoCommit())) {
            try {
                conn.rollback();
                    Msg.debug("Connection rollback, source {0} for {1}", 
                                dataSourceInfo.getDataSourceName(), this);
            } catch(Exception ex) {
                // Ignore
                Msg.debug(ex);
            }
        }
    }    

    /**
     * Encapsulates a retry and returns the amount of time we should wait before the
     * next retry.
     *
     * @param sleepTime Time is ms to sleep before retry
     * @param ex Exception returned from the JDBC driver
     * @return The amount of time is ms that we should wait before we retry next (increases per retry).
     */
    protected int retry(int sleepTime, Exception ex, DataClassBase input) throws Exception {
    	// se is null for non-SQL exceptions; those are retried only when they count as a reconnect
    	// error.
    	SQLException se = (ex instanceof SQLException)?(SQLException) ex:null;
        rollback();
       
        // A closed connection, or a reconnect error reported by the data source, means we reconnect.
        boolean reconnect = 
        	conn == null || conn.isClosed() || (getDataSourceInfo().canReconnect() && dataSourceInfo.isReconnectError(ex.getMessage()));		
		
        //This is the scenario where we can reconnect.
        if(reconnect) {
            Msg.error("Lost connection to DB {0} for {1}", dataSourceInfo.getDataSourceName(), this);
            
            // A failed reconnect rethrows the original exception, not the reconnect failure.
            if (!reconnect()) {
            	throwExecException(ex);
            } 
            
            //Check for repeat exceptions
            //Checks are done using getMessage() instead of equals() to ensure exception of the same type but
            //with different content gets past the check.
            if (lastExecuteQueryException != null) {
                if (Objects.equals(lastExecuteQueryException.getMessage(), ex.getMessage())) {
                    numRepeatExceptions++;
                } else {
                    //Reset for any other exception so in cases where we have intermittent
                    //exceptions on the connection we reset the counter for every encounter
                    numRepeatExceptions = 0; 
                }
                    
                // Zero disables the limit. Counting starts at the second identical message in a
                // row, so with a limit of 3 the fourth consecutive identical failure is thrown.
                if (CompilerProperties.getInstance().JDBC.MAX_REPEATED_EXCEPTIONS != 0 && 
                    numRepeatExceptions >= CompilerProperties.getInstance().JDBC.MAX_REPEATED_EXCEPTIONS) {                    
                    //Bubble an error up if we have encountered consecutive duplicate messages
                     throwEvalException(ex);   
                }
            }
         
            //Create a new prepared statement and new callable statement
            setStatementFromInput(input);                 				
        } else if(se != null) {
        	// Check for non-fatal operation (i.e., need to retry), or should we just quit.

        	int retryMatches = 0;
        	// Distinct SQLSTATEs over the whole getNextException chain; each state counts once, so
        	// retryMatches can be compared with the list size.
        	ArrayList<String> sqlStates = new ArrayList<String>();
        	SQLException e = se;
        	do {
        		// Links without a SQLSTATE are skipped; a chain with no states at all is never
        		// retried.
        		if(e.getSQLState() != null && (!sqlStates.contains(e.getSQLState()))) {
        			sqlStates.add(e.getSQLState());
        			if(getDataSourceInfo().getRetrySQLStates().contains(e.getSQLState())) {
        				retryMatches++;
        			}  
        		}
        		e = e.getNextException();
        	} while (e != null);
        	// be careful - it's possible that we may have multiple exceptions, some of which are retryable and some that are
        	// not. In this case we shouldn't retry - if we can't rollback what we've already done, we're not safe to retry.
        	if(sqlStates.size() == 0 || retryMatches < sqlStates.size()) {
        		// The thrown exception lists every state found and keeps the original chain as its
        		// next exception.
        		e = new SQLException(Msg.format("SQLSTATES: {0} REASON: {1}", 
        				sqlStates, se.getMessage()));
        		e.setNextException(se);                
        		throwExecException(e);
        	}
        	// All the states match, so we can retry
        	Util.sleep(sleepTime);
        } else {
            // No retry.
        	throwExecException(ex);
        }

		// The returned value is the wait for the next retry; this call slept only the value passed
		// in, and only on the SQLSTATE path.
		sleepTime = Math.min(MAX_SLEEP_TIME, sleepTime * 2);
        // Remembered so the next retry can detect a repeat of the same message.
        lastExecuteQueryException = ex;
        return sleepTime;
    }	

    /**
     * Encapsulates the ability to throw an exception for this operator.  The base class
     * rethrows the exception; subclasses may override this.
     */
	protected void throwExecException(Exception ex) throws Exception {
        throw ex;
    }

    /**
     * Attempt to reconnect. If unable to create the connection or prepared statement, return false. Otherwise, return true.
     *
     * @return true or false depending on whether reconnect succeeds, as stated above.
     */
    protected boolean reconnect() {
        // Release the old connection just to be sure and release all resources
        try {
        	// Close the statement first, then the connection
        	closeStatement();
            // The statement is closed before its connection; closeConnection nulls conn, so
            // getStatement then opens a new one.
            closeConnection();
            // Create the new prepared statement
            getStatement();
            Msg.debug("Reconnection success, source {0} for {1}", 
                        dataSourceInfo.getDataSourceName(), this);
            return true;
        }
        catch (Exception e) {
            Msg.debug(e);
            Msg.error("Reconnection failed, source {0} for {1}", 
                        dataSourceInfo.getDataSourceName(), this);
            return false;
        }
    }
	

	/**
	 * @return the dataSourceInfo
	 */
	protected DataSourceInfo getDataSourceInfo() {
		return dataSourceInfo;
	}

	/**
	 * @return the useCallableStatements
	 */
	protected boolean getUseCallableStatements() {
		return useCallableStatements;
	}
	
	/**
	 * Determine how many times this operator will retry after a jdbc exception.
	 */
    protected int maxRetries() {
    	return getDataSourceInfo().numReconnectAttempts();
    }
	
	/**
	 * Get the SQL that we are based on.
	 */
	protected String getSql() {
		return sql;
	}
	
	public void setSql(String sql) {
		this.sql = sql;
	}
	
	protected void throwEvalException(Exception e) throws EvalException {
		// An EvalException passes through unchanged; anything else is wrapped once.
		if(e instanceof EvalException) {
			throw (EvalException) e;
		}
		throw new EvalException(e);
	}

    private class ExecuteRunnable implements Runnable
    {
        private Exception ex;
        private volatile boolean timeout = false;
        private final CountDownLatch finished;
        
        public ExecuteRunnable( CountDownLatch finished )
        {
            this.finished = finished;
        }
        
        @Override
        public void run()
        {
            try {
                execute();
                // Set by the waiting thread once it has stopped waiting for this attempt.
                synchronized ( this ) {
                    if(!timeout) {
                        commit();
                    }
                }
            }
            catch ( Exception e ) {
                // Handed back through this field; the waiting thread reads it only after the latch
                // opens.
                ex = e;
            }
            finally {
                // Counted down in finally so the waiting thread wakes even when execute or commit
                // throws.
                finished.countDown();
            }
        }
    }

    protected long getQueryTimeoutMs() {
        // A positive per-operator timeout overrides the data source's; zero or negative falls back
        // to it.
        return queryTimeoutMs > 0 ? queryTimeoutMs : dataSourceInfo.getQueryTimeoutMs();
    }

    private void emitReconnectAttemptErrorTuple( Exception ex )
    {
        callHandleError( new EvalException( "Attempt reconnect to data source", ex ) );
    }

    private void emitReconnectSuccessErrorTuple()
    {
        callHandleError( new EvalException( "Success reconnect to data source" ) );
    }
}

package com.melnodor.sb.client.internal;

import com.kabira.platform.Transaction;
import com.melnodor.sb.StreamBaseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>This class is the base class for running transactional functions.  It handles making
 * sure that both manual and automatic transactions are handled correctly.</p>
 */
public abstract class AbstractTransaction extends Transaction {
    
    /**
     * Performs the work of the task.
     */
    public abstract void executeTaskImpl() throws StreamBaseException;
    
    public AbstractTransaction(final String id, final TransactionIsolationLevel isolationLevel) {
        super(id);
        
        this.id = id;
        // A null or NONE level is replaced by the default level.
        this.level = (isolationLevel == null) || (isolationLevel == TransactionIsolationLevel.NONE) ?
        		TransactionIsolationLevel.getDefaultValue() :
        			isolationLevel;
    }
    
    @Override
    public void run() throws Transaction.Rollback {
        try {
            executeTaskImpl();
        }
        catch (StreamBaseException e) {
            // Wrap the StreamBase exception in a rollback for the transaction 
            throw new Transaction.Rollback("Aborting transaction " + id, e);
        }
    }
    
    /**
     * Runs the task, starting a new transaction if the transactional runtime is present
     * and no transaction is active.
     */
    public final void executeTask() throws StreamBaseException {
    	try {
            if (m_transactionalRuntime) {
                // Inside an active transaction the task runs inline and joins it; no new
                // transaction starts and its exceptions propagate directly.
                if (isTransactionActive()) {
                    executeTaskImpl();
                }
                else {
                    try {
                        // start either runs the task directly under simulation or calls execute,
                        // which invokes run(). There a StreamBaseException becomes a Rollback.
                        start(level.createTransactionProperties(id));
                    }
                    catch (Transaction.InvocationRunException exception) {
                        // An Error cause is rethrown unwrapped; any other cause leaves the
                        // InvocationRunException itself thrown.
                        rethrowException(exception);
                    }
                }
            } else  {
                // No transactional runtime.
                executeTaskImpl();
            }
    	}
    	catch (UnsatisfiedLinkError e) {
    		throw new StreamBaseException("Attempted to use a transactional service and not running on the transactional runtime", e);
    	}
   }
    
    /**
     * @return a value that indicates if code is running within a transactional function.
     */
    public static boolean isTransactionActive() {
    	// Under simulation this is always false, so executeTask always goes through start, which
    	// runs the task directly.
    	return transactionAvailable() && !m_simulation && isActive();
    }
    
    /**
     * @return true if the system running inside the transactional runtime and transactions are available.
     */
    public static boolean transactionAvailable() {
    	return m_transactionalRuntime;
    }
    
    /**
     * Makes transactional services behave as if running in the transactional runtime,
     * while tasks are run directly instead of in a new transaction.
     */
    public static void setTransactionalRuntime() {
    	// Each call saves the current value, so a second call before reset saves the forced true.
    	m_originalRuntimeValue = m_transactionalRuntime;
    	m_simulation = true;
    	m_transactionalRuntime = true;
    }
    
    /**
     * Makes transactional services behave as if running in the transactional runtime,
     * without simulation.
     */
    public static void forceTransactionalRuntime() {
    	m_originalRuntimeValue = m_transactionalRuntime;
    	m_transactionalRuntime = true;
    }
    
    /**
     * Restores the runtime settings changed by setTransactionalRuntime or forceTransactionalRuntime.
     * @see #setTransactionalRuntime()
     * @see #forceTransactionalRuntime()
     */
    public static void resetTransactionalRuntime() {
    	// Simulation is cleared after either set or force.
    	m_simulation = false;
    	m_transactionalRuntime = m_originalRuntimeValue;
    }
    
    void start(Transaction.Properties properties) throws StreamBaseException {
    	if (m_simulation) {
    		executeTaskImpl();
    	}
    	else {
    		execute(properties);
    	}
    }
    
    private void rethrowException(Transaction.InvocationRunException exception) {
        assert exception.getCause() != null : exception;
        
        Throwable e = exception.getCause();
        
        _LOGGER.debug("Transaction " + id + " aborted ", e);
        
        if (e instanceof Error) {
            throw (Error) e;
        }
        
        throw exception;
    }
    
    private final TransactionIsolationLevel level;
    
    private final String id;
    
    /** True if we are running the transactional runtime */
    private static boolean m_transactionalRuntime =
        (System.getProperty("com.kabira.platform.engine.name") != null);
    
    /** Value of m_transactionalRuntime before it was last changed. */
    private static boolean m_originalRuntimeValue = m_transactionalRuntime;
    
    /** True while transactions are simulated. */
    private static boolean m_simulation = false;
    
    private static final Logger _LOGGER = LoggerFactory.getLogger(AbstractTransaction.class);
	
    static {
    	if (m_transactionalRuntime) {
    		_LOGGER.debug("Transactional services available");
    	}
    	else {
    		_LOGGER.warn("Transactional services not available");        		
    	}
    }
}

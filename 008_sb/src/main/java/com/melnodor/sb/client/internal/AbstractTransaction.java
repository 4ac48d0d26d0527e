package com.melnodor.sb.client.internal;

import com.kabira.platform.Transaction;
import com.melnodor.sb.StreamBaseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a mechanism to execute Task objects as transactions
 *
 */
public abstract class AbstractTransaction extends Transaction {
	/**
	 * The active transaction level
	 */
	private final TransactionIsolationLevel level;

	/**
	 * Transaction ID
	 */
	private final String id;

	/**
	 * Apply the transaction body.
	 */
	public abstract void executeTaskImpl() throws StreamBaseException;

	/**
	 * Create this task with the passed transaction type
	 */
	public AbstractTransaction(String id, TransactionIsolationLevel level) {
		super(id);

		this.id = id;
		// NONE is replaced by the default because NONE cannot build transaction properties;
		// passing it through would throw in executeTask.
		this.level = level == null || level == TransactionIsolationLevel.NONE ? TransactionIsolationLevel.getDefaultValue() : level;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.kabira.platform.Transaction#run()
	 */
	@Override
	public void run() throws Rollback {
		try {
			executeTaskImpl();
		} catch (StreamBaseException sbe) {
			// The checked failure is wrapped in Rollback so the transaction aborts instead of
			// committing; the id names the aborted transaction.
			throw new Rollback("Aborting transaction " + id, sbe);
		}
	}

	/**
	 * Start a transaction of the passed type if one is not already active. We
	 * cannot just check the active status of the transaction because a
	 * transaction may have already been initiated by an upstream caller.
	 */
	public final void executeTask() throws StreamBaseException {
		try {
			if (m_transactionalRuntime) {
				// If we are not in the simulation context, we need to try to start the
				// transaction. If there is already a transaction in progress, then we
				// don't start
				// a new one.
				if (isTransactionActive()) {
					// An enclosing transaction is joined rather than nested, so this task's
					// isolation level is not applied here.
					executeTaskImpl();
				} else {
					try {
						start(level
								.createTransactionProperties(id));
					} catch (InvocationRunException ire) {
						// Rethrow the underlying error, or the wrapping exception
						// otherwise.
						rethrowException(ire);
					}
				}
			} else {
				// We are ina nontransactional runtime. Just run the task.
				executeTaskImpl();
			}
		} catch (UnsatisfiedLinkError ule) {
			// Native platform calls fail with UnsatisfiedLinkError when the transactional runtime
			// is not loaded.
			throw new StreamBaseException("Attempted to use a transactional service and not running on the transactional runtime",
			        ule);
		}
	}

	/**
	 * Determine if there is a transaction in progress. If we are not in the
	 * transactional runtime, or we are in the simulation, we cannot call
	 * isActive or we get a UnsatisfiedLinkError.
	 *
	 * @return Is there a transaction running.
	 */
	public static boolean isTransactionActive() {
		// Order matters: the two flag checks short-circuit so the native isActive call is never
		// reached outside the real runtime.
		return transactionAvailable() && !m_simulation && isActive();
	}

	/**
	 * Set the transactional runtime flag and indicate we are in the simulation.
	 * This should occur only in the simulation
	 */
	public static void setTransactionalRuntime() {
		// We set the simulation flag so that we can disable calls to
		// isTransactionActive
		m_originalRuntimeValue = m_transactionalRuntime;
		// With simulation set, start runs the body directly and isTransactionActive always reports
		// false.
		m_simulation = true;
		m_transactionalRuntime = true;
	}

	/**
	 * Set the transactional runtime flag.
	 *
	 */
	public static void forceTransactionalRuntime() {
		// Only one previous value is saved, so a second set call before a reset overwrites the
		// first saved value.
		m_originalRuntimeValue = m_transactionalRuntime;
		m_transactionalRuntime = true;
	}

	/**
	 * Reset the transactionalRuntime flags
	 */
	public static void resetTransactionalRuntime() {
		// Restores the value saved by the last set or force call and always clears simulation.
		m_simulation = false;
		m_transactionalRuntime = m_originalRuntimeValue;
	}

	/**
	 * Execute the tasks. We have a separate case for when we are inside of the
	 * typecheck simulator and shouldn't actually run the transactions
	 */
	void start(Transaction.Properties properties) throws StreamBaseException {
		// No transaction is started, so no rollback happens if the body throws.
		if (m_simulation) {
			// Run the transactional object without starting a transaction
			executeTaskImpl();
		} else {
			// Run the task inside a transaction
			execute(properties);
		}
	}

	/**
	 * Rethrow an exception following a rollback. An Error cause is rethrown
	 * directly, anything else rethrows the wrapper
	 *
	 * @param ire
	 *            Exception..
	 */
	private void rethrowException(InvocationRunException ire) {
		// Find the actual transactional exception
		assert ire.getCause() != null : ire;
		// If assertions are off and the cause is null, the instanceof test fails and the wrapper
		// is rethrown.
		Throwable datacenterException = ire.getCause();

		// Add a trace log so that we know we were aborted..
		_LOGGER.debug("Transaction " + id + " aborted ",
		        datacenterException);

		// Rethrow the aborting exception
		if (datacenterException instanceof Error) {
			// Errors are rethrown unwrapped; any other cause stays inside the unchecked wrapper.
			throw (Error) datacenterException;
		}

		throw ire;
	}

	/**
	 * Read once at class load; later changes to the system property have no effect.
	 */
	private static boolean m_transactionalRuntime = System
	        .getProperty("com.kabira.platform.engine.name") != null;

	/** Keep track of what the transactional status was previously */
	private static boolean m_originalRuntimeValue = m_transactionalRuntime;

	/**
	 * We are running in the simulator.
	 */
	private static boolean m_simulation = false;
	/**
	 * Must be declared before the static block, because static initializers run in textual order
	 * and the block uses the logger.
	 */
	private static final Logger _LOGGER = LoggerFactory.getLogger(AbstractTransaction.class);
	static {
		if (m_transactionalRuntime) {
			_LOGGER.debug("Transactional services available");
		} else {
			_LOGGER.warn("Transactional services not available");
		}
	}

	public static boolean transactionAvailable() {
		return m_transactionalRuntime;
	}
}

// Stand-in for the host platform's transaction API: a single-node, in-memory platform where a
// transaction runs its body under one process-wide lock.
package com.kabira.platform;

import java.util.concurrent.locks.ReentrantLock;

public abstract class Transaction {
	public enum IsolationLevel { SERIALIZABLE, READ_COMMITTED_SNAPSHOT }

	public enum Result { COMMIT, ROLLBACK }

	public static class Properties {
		private String name;
		private IsolationLevel isolationLevel = IsolationLevel.SERIALIZABLE;

		public Properties() {
		}

		public Properties(String name) {
			this.name = name;
		}

		public void setTransactionName(String name) {
			this.name = name;
		}

		public String getTransactionName() {
			return name;
		}

		public void setIsolationLevel(IsolationLevel level) {
			this.isolationLevel = level;
		}

		public IsolationLevel getIsolationLevel() {
			return isolationLevel;
		}
	}

	/** Thrown by a body to abort its transaction. */
	public static class Rollback extends Exception {
		private static final long serialVersionUID = 1L;

		public Rollback() {
		}

		public Rollback(String message) {
			super(message);
		}

		public Rollback(Throwable cause) {
			super(cause);
		}

		public Rollback(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/** Wraps what a rolled back body threw. */
	public static class InvocationRunException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public InvocationRunException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	private static final ReentrantLock LOCK = new ReentrantLock();
	private static final ThreadLocal<Transaction> CURRENT = new ThreadLocal<>();
	private static long counter;

	private final String name;
	private String description;
	private String identifier;

	public Transaction() {
		this(null);
	}

	public Transaction(String name) {
		this.name = name == null ? getClass().getName() : name;
	}

	protected abstract void run() throws Rollback;

	public final Result execute() {
		return execute(new Properties(name));
	}

	public final Result execute(Properties properties) {
		if (CURRENT.get() != null) {
			// joined by the enclosing transaction
			try {
				run();
				return Result.COMMIT;
			} catch (Rollback rb) {
				throw new InvocationRunException("Transaction " + name + " rolled back", rb.getCause() != null ? rb.getCause() : rb);
			}
		}
		LOCK.lock();
		try {
			synchronized (Transaction.class) {
				identifier = "1:" + (++counter);
			}
			CURRENT.set(this);
			run();
			return Result.COMMIT;
		} catch (Rollback rb) {
			throw new InvocationRunException("Transaction " + name + " rolled back", rb.getCause() != null ? rb.getCause() : rb);
		} finally {
			CURRENT.remove();
			LOCK.unlock();
		}
	}

	public static boolean isActive() {
		return CURRENT.get() != null;
	}

	public static Transaction getActiveTransaction() {
		return CURRENT.get();
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setTransactionDescription(String description) {
		this.description = description;
	}

	public String getTransactionDescription() {
		return description;
	}

	/** Every object is locked by the transaction's single lock already. */
	public static void writeLockObject(Object object) {
	}

	public static void readLockObject(Object object) {
	}
}

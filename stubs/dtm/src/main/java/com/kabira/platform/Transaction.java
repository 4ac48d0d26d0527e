// Stand-in for the host platform's transaction API: a single-node, in-memory platform where a
// transaction runs its body under one process-wide lock (left while a directed call runs on its target
// engine, see SharedMemory.outsideTransactionLock, and while an @Asynchronous method runs). Creations,
// deletions and the state of objects locked for writing are logged, so a rollback undoes them;
// TransactionNotifiers hear the outcome, and work queued for after the commit runs only if it commits.
package com.kabira.platform;

import com.kabira.platform.swbuiltin.TransactionNotifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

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

	/** Carries out of execute what made the body roll back. */
	public static class InvocationRunException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public InvocationRunException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/** What one running transaction has done. */
	private static final class Context {
		final String identifier;
		String description;
		final List<Runnable> undo = new ArrayList<>();
		final List<Runnable> afterCommit = new ArrayList<>();
		final List<TransactionNotifier> notifiers = new ArrayList<>();
		final Map<Object, Boolean> locked = SharedMemory.identitySet();

		Context(String identifier, String description) {
			this.identifier = identifier;
			this.description = description;
		}
	}

	private static final ReentrantLock LOCK = new ReentrantLock();
	private static final ThreadLocal<Context> CURRENT = new ThreadLocal<>();
	private static final AtomicLong COUNTER = new AtomicLong();
	private static final System.Logger LOG = System.getLogger(Transaction.class.getName());

	static {
		// the node and its store come up with the first transaction
		SharedMemory.nodeName();
	}

	private final String name;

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

	/**
	 * Runs the body. Inside another transaction the body joins it. A Rollback or any unchecked
	 * exception from the body undoes the transaction and leaves as an InvocationRunException
	 * whose cause is what the body threw (the Rollback's cause when it has one).
	 */
	public final Result execute(Properties properties) {
		if (CURRENT.get() != null) {
			try {
				run();
				return Result.COMMIT;
			} catch (Rollback rb) {
				throw failure(rb);
			}
		}
		String description = properties.getTransactionName() == null ? name : properties.getTransactionName();
		LOCK.lock();
		Context context = new Context(SharedMemory.nodeName() + ":" + COUNTER.incrementAndGet(), description);
		CURRENT.set(context);
		RuntimeException failure = null;
		Error error = null;
		try {
			run();
		} catch (Rollback rb) {
			failure = failure(rb);
		} catch (InvocationRunException e) {
			failure = e;
		} catch (RuntimeException | Error e) {
			failure = new InvocationRunException(e.getMessage(), e);
		} finally {
			CURRENT.remove();
			try {
				if (failure == null) {
					finish(context, true);
				} else {
					for (int i = context.undo.size() - 1; i >= 0; i--) {
						context.undo.get(i).run();
					}
					finish(context, false);
				}
			} catch (Error e) {
				error = e;
			} finally {
				LOCK.unlock();
			}
		}
		if (error != null) {
			throw error;
		}
		if (failure != null) {
			LOG.log(System.Logger.Level.DEBUG, "transaction {0} ({1}) rolled back", context.identifier, context.description);
			throw failure;
		}
		for (Runnable work : context.afterCommit) {
			work.run();
		}
		return Result.COMMIT;
	}

	private InvocationRunException failure(Rollback rb) {
		return new InvocationRunException("Transaction " + name + " rolled back: " + rb.getMessage(),
				rb.getCause() != null ? rb.getCause() : rb);
	}

	private static void finish(Context context, boolean commit) {
		for (TransactionNotifier notifier : context.notifiers) {
			try {
				if (commit) {
					notifier.onCommit();
				} else {
					notifier.onRollback();
				}
			} catch (RuntimeException e) {
				LOG.log(System.Logger.Level.WARNING, "transaction notifier " + notifier + " failed", e);
			}
		}
	}

	public static boolean isActive() {
		return CURRENT.get() != null;
	}

	/** Identifier of the current transaction, null outside one. */
	public static String getIdentifier() {
		Context context = CURRENT.get();
		return context == null ? null : context.identifier;
	}

	/** Names the current transaction in the platform's reports and logs. */
	public static void setTransactionDescription(String description) {
		Context context = CURRENT.get();
		if (context == null) {
			throw new IllegalStateException("no active transaction");
		}
		context.description = description;
	}

	/** Locks an object for writing: its state is kept so that a rollback restores it. */
	public static void writeLockObject(Object object) {
		if (!isActive()) {
			throw new IllegalStateException("no active transaction");
		}
		SharedMemory.writeLock(object);
	}

	// ---- used by the rest of the platform

	static void logUndo(Runnable undo) {
		Context context = CURRENT.get();
		if (context != null) {
			context.undo.add(undo);
		}
	}

	/** True the first time {@code o} is locked in the current transaction. */
	static boolean firstLock(Object o) {
		Context context = CURRENT.get();
		return context != null && context.locked.put(o, Boolean.TRUE) == null;
	}

	/** Runs {@code work} without the process-wide lock, which the current thread takes again afterwards. */
	static <T> T unlocked(Supplier<T> work) {
		boolean held = LOCK.isHeldByCurrentThread();
		if (held) {
			LOCK.unlock();
		}
		try {
			return work.get();
		} finally {
			if (held) {
				LOCK.lock();
			}
		}
	}

	/** Queues work for after the current transaction commits; runs it now when there is none. */
	static void afterCommit(Runnable work) {
		Context context = CURRENT.get();
		if (context == null) {
			work.run();
		} else {
			context.afterCommit.add(work);
		}
	}

	/** Registers a notifier of the current transaction's outcome. */
	public static void addNotifier(TransactionNotifier notifier) {
		Context context = CURRENT.get();
		if (context == null) {
			throw new IllegalStateException("no active transaction");
		}
		context.notifiers.add(notifier);
	}
}

// Stand-in for the host platform's deadlock error: thrown into a transaction chosen to abort when
// transactions wait on each other's locks. With one lock for all transactions none is raised by
// the platform here, but callers catch and rethrow it by type.
package com.kabira.ktvm.transaction;

public class DeadlockError extends Error {
	private static final long serialVersionUID = 1L;

	public DeadlockError(String message) {
		super(message);
	}
}

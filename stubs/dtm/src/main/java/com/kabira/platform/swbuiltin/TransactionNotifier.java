// Stand-in for the host platform's TransactionNotifier: created inside a transaction, it is told
// whether that transaction committed or rolled back.
package com.kabira.platform.swbuiltin;

import com.kabira.platform.Transaction;

public abstract class TransactionNotifier {
	protected TransactionNotifier() {
		Transaction.addNotifier(this);
	}

	/** The transaction committed. */
	public void onCommit() {
		// only compensations for a rollback need work by default
	}

	/** The transaction rolled back. */
	public void onRollback() {
		// only work tied to a commit needs doing by default
	}
}

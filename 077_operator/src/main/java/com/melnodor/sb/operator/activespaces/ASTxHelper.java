/*
 * Runs a transaction begin, commit or rollback on the owner's metaspace for each tuple. The
 * operation configured on the owning operator picks which one. init must run first, because it
 * stores that operator. A missing metaspace sends an Error status tuple. Success sends a result
 * tuple with null, and any Throwable becomes an Error status tuple carrying its message.
 */
package com.melnodor.sb.operator.activespaces;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.tibco.as.space.Metaspace;

public class ASTxHelper extends ASHelper {

	/**
	 * Holds null until init() runs.
	 */
	private ASTxOperator operator = null;


	public ASTxHelper() {
		// no op
	}

	@Override
	public void init(ASOperatorBase owner) throws StreamBaseException {
		super.init(owner);
		// The cast throws ClassCastException if the owner is not an ASTxOperator.
		this.operator = (ASTxOperator) owner;
	}

	private void beginTX(Tuple t) throws StreamBaseException {
		// The metaspace is looked up on every call, not cached.
		Metaspace metaspace = mgr.getMetaspace(owner.getMetaspaceName());
		if (null == metaspace) {
			this.sendStatusTuple(t, "Error", makeInfo("Not connected"));
			return;
		}
		try {
			metaspace.beginTransaction();
			// A Throwable from sending the result is also caught below and reported as an Error
			// status.
			sendResultTuple(t, null);
		} catch (Throwable e) {
			this.sendStatusTuple(t, "Error", makeInfo(e.getLocalizedMessage()));
			return;
		}	
	}

	private void commitTX(Tuple t) throws StreamBaseException {
		Metaspace metaspace = mgr.getMetaspace(owner.getMetaspaceName());
		if (null == metaspace) {
			this.sendStatusTuple(t, "Error", makeInfo("Not connected"));
			return;
		}
		try {
			metaspace.commitTransaction();
			sendResultTuple(t, null);
		} catch (Throwable e) {
			this.sendStatusTuple(t, "Error", makeInfo(e.getLocalizedMessage()));
			return;
		}	
	}

	private void rollbackTX(Tuple t) throws StreamBaseException {
		Metaspace metaspace = mgr.getMetaspace(owner.getMetaspaceName());
		if (null == metaspace) {
			this.sendStatusTuple(t, "Error", makeInfo("Not connected"));
			return;
		}
		try {
			metaspace.rollbackTransaction();
			sendResultTuple(t, null);
		} catch (Throwable e) {
			this.sendStatusTuple(t, "Error", makeInfo(e.getLocalizedMessage()));
			return;
		}	
	}


	@Override
	public void processTuple(int inputPort, Tuple t) throws StreamBaseException {
		// Any value other than OP_BEGIN or OP_COMMIT, including a null operation, falls through to
		// rollback.
		if (operator.getOperation() == ASTxOperator.SupportedOperations.OP_BEGIN) {
			beginTX(t);
		} else if (operator.getOperation() == ASTxOperator.SupportedOperations.OP_COMMIT) {
			commitTX(t);
		} else {
			rollbackTX(t);
		}
	}



}

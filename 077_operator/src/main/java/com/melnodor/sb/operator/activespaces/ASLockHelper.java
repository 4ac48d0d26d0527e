/*
 * Carries out lock and unlock requests for ASLockOperator. Each input tuple is checked against the
 * connected space, converted to an ActiveSpaces tuple and passed to Space.lock or Space.unlock.
 * The outcome goes out as a result tuple or as an error status tuple. init must run before
 * processTuple, because it sets the typed operator reference that the dispatch reads.
 */
package com.melnodor.sb.operator.activespaces;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.tibco.as.space.LockOptions;
import com.tibco.as.space.Space;
import com.tibco.as.space.SpaceDef;
import com.tibco.as.space.UnlockOptions;

public class ASLockHelper extends ASHelper {

	private ASLockOperator operator = null;

	@Override
	public void init(ASOperatorBase owner) throws StreamBaseException {
		super.init(owner);
		operator = (ASLockOperator) owner;
	}
	
	/**
	 * Any failure before or during the lock ends the method after an error status, so a result
	 * tuple is sent only on success. forget and lockWait are copied into LockOptions only when the
	 * fields exist and are non-null; otherwise LockOptions keeps its defaults.
	 */
	private void lock(Tuple t) throws StreamBaseException {
		Space space = mgr.getSpace(owner.getMetaspaceName(), owner.getSpaceName());
		if (space==null) {
			sendStatusTuple(t, "Error", makeInfo("Not connected"));
			return;
		}
		SpaceDef.SpaceState state = space.getSpaceState();
		if (state != SpaceDef.SpaceState.READY) {
			sendStatusTuple(t, "Error", makeInfo("Space not ready", "Current state: "+state.toString()));
			return;
		}
		LockOptions opts = LockOptions.create();
		if (existsAndNonNull(t, inFldForget)) {
			boolean forget = t.getBoolean(inFldForget);
			opts.setForget(forget);
		}
		if (existsAndNonNull(t, inFldLockWait)) {
			long timeout = t.getLong(inFldLockWait);
			opts.setLockWait(timeout);
		}
		com.tibco.as.space.Tuple ast = prepareASTuple(t);
		// When the conversion returns null, this method sends nothing further.
		if (ast == null) return;
		com.tibco.as.space.Tuple asResult = null;
		try {
			asResult = space.lock(ast, opts);
		}
		catch (Throwable e) {
			sendStatusTuple(t, "Error", makeInfo("LOCK operation on AS Space failed", e.getLocalizedMessage()));
			return;
		}
		Tuple nested = null;
		// A null lock result still produces a result tuple, with a null nested tuple.
		if (asResult != null) {
			nested = prepareSBTuple(asResult);
		}
		sendResultTuple(t, nested);
	}
	
	/**
	 * Makes the same connection and READY checks as lock. Unlock has no forget option, and its
	 * result tuple never carries a nested tuple.
	 */
	private void unlock(Tuple t) throws StreamBaseException {
		Space space = mgr.getSpace(owner.getMetaspaceName(), owner.getSpaceName());
		if (space==null) {
			sendStatusTuple(t, "Error", makeInfo("Not connected"));
			return;
		}
		SpaceDef.SpaceState state = space.getSpaceState();
		if (state != SpaceDef.SpaceState.READY) {
			sendStatusTuple(t, "Error", makeInfo("Space not ready", "Current state: "+state.toString()));
			return;
		}
		UnlockOptions opts = UnlockOptions.create();
		if (existsAndNonNull(t, inFldLockWait)) {
			long timeout = t.getLong(inFldLockWait);
			opts.setLockWait(timeout);
		}
		com.tibco.as.space.Tuple ast = prepareASTuple(t);
		if (ast == null) return;
		try {
			space.unlock(ast, opts);
		}
		catch (Throwable e) {
			sendStatusTuple(t, "Error", makeInfo("UNLOCK operation on AS Space failed", e.getLocalizedMessage()));
			return;
		}
		sendResultTuple(t, null);
	}
	
	@Override
	public void processTuple(int inputPort, Tuple t) throws StreamBaseException {
		// Any operation other than OP_LOCK, including an unset null one, is handled as unlock.
		if (operator.getOperation() == ASLockOperator.SupportedOperations.OP_LOCK) lock(t);
		else unlock(t);
	}

}

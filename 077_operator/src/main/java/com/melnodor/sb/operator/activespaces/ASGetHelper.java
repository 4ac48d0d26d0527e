/*
 * Serves the Get/Take operator. processTuple sends each command tuple to get or take according to
 * the operator's operation property. Both paths look up the space through mgr, require it to be
 * READY, convert the command into an ActiveSpaces tuple, make the call, and reply with either an
 * Error status or a result tuple. Take also builds TakeOptions from optional command fields. init
 * must run before processTuple, because it stores the owner cast to ASGetOperator.
 */
package com.melnodor.sb.operator.activespaces;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.tibco.as.space.Space;
import com.tibco.as.space.SpaceDef;
import com.tibco.as.space.TakeOptions;

public class ASGetHelper extends ASHelper {
	private ASGetOperator operator = null;

	@Override
	public void init(ASOperatorBase owner) throws StreamBaseException {
		super.init(owner);
		this.operator = (ASGetOperator) owner;
	}

	private void get(Tuple t) throws StreamBaseException {
		Space space = mgr.getSpace(owner.getMetaspaceName(), owner.getSpaceName());
		if (space == null) {
			sendStatusTuple(t, "Error", makeInfo("Not connected"));
		} else {
			SpaceDef.SpaceState state = space.getSpaceState();
			if (state != SpaceDef.SpaceState.READY) {
				sendStatusTuple(t, "Error", 
						makeInfo("Space not ready", "Current state: " + state.toString()));
			} else {
				com.tibco.as.space.Tuple ast = prepareASTuple(t);
				// When prepareASTuple returns null, no status or result is sent from here.
				if (ast != null) {
					com.tibco.as.space.Tuple returnASTTuple = null;
					try {
						returnASTTuple = space.get(ast);
					} catch (Throwable e) {
						sendStatusTuple(t, "Error", makeInfo("GET operation on AS Space failed", e.getLocalizedMessage()));
						// Returning here stops a failed get from also sending a result tuple.
						return;
					}
					Tuple nestedResult = null;
					if (returnASTTuple != null) {
						nestedResult = prepareSBTuple(returnASTTuple);
					} 
					// A result is sent even when nothing matched; nestedResult is then null.
					sendResultTuple(t, nestedResult);
				}
			}
		}
	}

	private void take(Tuple t) throws StreamBaseException {
		Space space = mgr.getSpace(owner.getMetaspaceName(), owner.getSpaceName());
		if (space == null) {
			sendStatusTuple(t, "Error", makeInfo("Not connected"));
		} else {
			SpaceDef.SpaceState state = space.getSpaceState();
			if (state != SpaceDef.SpaceState.READY) {
				sendStatusTuple(t, "Error", 
						makeInfo("Space not ready", "Current state: " + state.toString()));
			} else {
				// Take is refused with an Error status when asTuple is null, before any conversion
				// is tried.
				if (t.isNull(inFldASTuple)) {
					String msg = String.format("The take operation requires that the %s field be" +
							" non-null and have its key field(s) correctly set", "asTuple");
					sendStatusTuple(t, "Error", makeInfo(msg));
					return;
				}

				com.tibco.as.space.Tuple ast = prepareASTuple(t);
				if (ast != null) {
					TakeOptions opts = TakeOptions.create();

					// Each option is set only when its field is present and non-null; otherwise
					// TakeOptions keeps what TakeOptions.create() gave it.
					if (existsAndNonNull(t, inFldForget)) {
						boolean forget = t.getBoolean(inFldForget);
						opts.setForget(forget);
					}

					if (existsAndNonNull(t, inFldRoute)) {
						boolean route = t.getBoolean(inFldRoute);
						opts.setRoute(route);
					}

					if (existsAndNonNull(t, inFldLock)) {
						boolean lock = t.getBoolean(inFldLock);
						opts.setLock(lock);
					}

					if (existsAndNonNull(t, inFldUnlock)) {
						boolean unlock = t.getBoolean(inFldUnlock);
						opts.setUnlock(unlock);
					}

					if (existsAndNonNull(t, inFldLockWait)) {
						long timeout = t.getLong(inFldLockWait);
						opts.setLockWait(timeout);
					}

					com.tibco.as.space.Tuple returnASTuple = null;
					try {
						returnASTuple = space.take(ast, opts);
					} catch (Throwable e) {
						sendStatusTuple(t, "Error", makeInfo("TAKE operation on AS Space failed", e.getLocalizedMessage()));
						return;
					}
					Tuple nestedResult = null;
					if (returnASTuple != null) {
						nestedResult = prepareSBTuple(returnASTuple);
					} 
					sendResultTuple(t, nestedResult);
				}
			}
		}
	}

	/**
	 * Called once for each tuple that arrives on the specified port.
	 */
	@Override
	public void processTuple(int inputPort, Tuple t) throws StreamBaseException {
		// Any operation other than OP_GET, including an unset null value, runs take.
		if (this.operator.getOperation() == ASGetOperator.SupportedOperations.OP_GET) {
			get(t);
		} else {
			take(t);
		}
	}
}

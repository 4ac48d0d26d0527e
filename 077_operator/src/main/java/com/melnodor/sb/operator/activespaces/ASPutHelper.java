/*
 * Handles each command tuple by converting it to an ActiveSpaces tuple and putting it into the
 * operator's space. Problems such as no space, a space that is not READY, a failed conversion or a
 * failing put are reported as status tuples. Optional fields in the command set the put options.
 * Any previous tuple the put returns is converted back and emitted in the result tuple.
 */
package com.melnodor.sb.operator.activespaces;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.tibco.as.space.PutOptions;
import com.tibco.as.space.Space;
import com.tibco.as.space.SpaceDef;

public class ASPutHelper extends ASHelper {
    /**
     * Set in init() to the same owner object, typed as ASPutOperator.
     */
    private ASPutOperator operator = null;

    public void init(ASOperatorBase owner) throws StreamBaseException {
        super.init(owner);
        // super.init must run first; the cast fails with ClassCastException when the owner is not
        // an ASPutOperator.
        this.operator = (ASPutOperator) owner;
    }

    private void put(Tuple t) throws StreamBaseException {
        /* Get the space state - if it's not "READY" we'll not even bother trying. */
        Space space = mgr.getSpace(owner.getMetaspaceName(), owner.getSpaceName());
        if (space == null) { // shouldn't happen, but...
            sendStatusTuple(t, ASOperatorBase.EVTNAME_ERROR, makeInfo("Not connected"));
            return;
        }

        SpaceDef.SpaceState state = space.getSpaceState();

        // Only READY proceeds; any other state is reported with its name in the info list.
        if (state != SpaceDef.SpaceState.READY) {

            sendStatusTuple(t, ASOperatorBase.EVTNAME_ERROR, makeInfo("Space not ready",
                    "Current state: " + state.toString()));
            return;
        }

        // A null result means the conversion failed and has already reported its own error.
        com.tibco.as.space.Tuple ast = prepareASTuple(t);

        if (ast == null) {
        // any errors would have already been sent
            return;
        }

        // Each option below is set only when its field exists in the command and is non-null;
        // otherwise the defaults from PutOptions.create() stay in place.
        PutOptions opts = PutOptions.create();

        if (existsAndNonNull(t,inFldForget)) {
            boolean forget = t.getBoolean(inFldForget);
            opts.setForget(forget);
        }

        if (existsAndNonNull(t,inFldRoute)) {
            boolean route = t.getBoolean(inFldRoute);
            opts.setRoute(route);
        }

        if (existsAndNonNull(t,inFldLock)) {
            boolean lock = t.getBoolean(inFldLock);
            opts.setLock(lock);
        }

        if (existsAndNonNull(t,inFldUnlock)) {
            boolean unlock = t.getBoolean(inFldUnlock);
            opts.setUnlock(unlock);
        }

        // lockWait and ttl are read as longs and passed to the options unchanged.
        if (existsAndNonNull(t,inFldLockWait)) {
            long timeout = t.getLong(inFldLockWait);
            opts.setLockWait(timeout);
        }

        if (existsAndNonNull(t,inFldTTL)) {
            long ttl = t.getLong(inFldTTL);
            opts.setTTL(ttl);
        }


        // The put may return the previous AS tuple, which goes into the results tuple
        com.tibco.as.space.Tuple returnASTTuple = null;

        try {
            // Any Throwable from the put is reported as a status error, and no result tuple is
            // sent for that command.
            returnASTTuple = space.put(ast, opts);
        } catch (Throwable e) {
            sendStatusTuple(t, ASOperatorBase.EVTNAME_ERROR, makeInfo("PUT operation on AS Space failed",e.getLocalizedMessage()));
            return;
        }

        Tuple nestedResult = null;
        // nestedResult stays null when the put returns no previous tuple, and the result tuple is
        // still sent.
        if (returnASTTuple != null) {
            nestedResult = prepareSBTuple(returnASTTuple);
        }
        sendResultTuple(t, nestedResult);
    }

    @Override
    public void processTuple(final int inputPort, Tuple t) throws StreamBaseException {
        // Tuples from every input port go to the same put path; inputPort is not consulted.
        this.put(t);
    }
}

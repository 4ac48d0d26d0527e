/*
 * Handles commit and rollback commands for transacted JMS sessions. processTuple reads command and
 * dispatches on Commit or Rollback, ignoring case. Each branch checks sessionID, fetches the
 * session from the shared manager, and passes it to manager.completeTransaction with true for
 * commit or false for rollback. The static doCommit and doRollback take the owner as a parameter
 * rather than using helper fields. They call the session and emit a success or failure status when
 * enableStatusPort and processMessages are both set. A JMSException there becomes a failure status
 * and is not rethrown.
 */
package com.melnodor.sb.adapter.jms2;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.jms.common.Util;

import javax.jms.JMSException;
import javax.jms.Session;

/**
 * Helper class for the JMSCommit command operator
 */
public class JMSCommitHelper extends JMSHelperBase {

    @Override
    public void processTuple(int inputPort, Tuple t) throws StreamBaseException {
        // Only null is rejected here; an empty string falls through the dispatch and throws as
        // "Command not recognized: ''".
        String cmd = (String) JMSUtil.getFieldValueOrNull(t,
                this.cmdFldCommand);
        if (cmd == null)
            throw new StreamBaseException(String.format(
                    "Expected a non-null, non-empty value for field %s", "command"));

        // Case is ignored, so COMMIT and commit both commit. Spaces are not trimmed, so " Commit"
        // throws as unrecognized.
        if (cmd.equalsIgnoreCase("Commit"))
            processCommitCmd(t);
        else if (cmd.equalsIgnoreCase("Rollback"))
            processRollbackCmd(t);
        else
            throw new StreamBaseException("Command not recognized: '"
                    + cmd + "'");
    }

    private void processCommitCmd(Tuple t) throws StreamBaseException {
        String sessID = (String) JMSUtil.getFieldValueOrNull(t,
                this.cmdFldSessionID);
        // A null or empty sessionID throws before the manager is consulted.
        if (Util.isEmpty(sessID))
            throw new StreamBaseException(String.format(
                    "Expected a non-null, non-empty value for field %s",
                    "sessionID"));

        // An unknown ID yields null and fails here with the ID in the message.
        Session sess = this.manager.getSession(sessID);
        if (sess == null)
            throw new StreamBaseException(String.format(
                    "Could not locate JMS Session with ID %s", sessID));

        // The final true selects commit; the rollback path passes false.
        this.manager.completeTransaction(t, sess, sessID, this.owner, true);

    }

    public static void doCommit(Tuple t, Session sess, String sessID,
            JMSOperatorBase owner) throws StreamBaseException {
        try {
            // On JMSException the failure status is sent and the method returns, so no success
            // status follows.
            sess.commit();

        } catch (JMSException e) {
            // Output a failure status
            if (owner.enableStatusPort && owner.processMessages) {
                // The message ID slot is null and sessID is filled in, so the status identifies
                // the session, not a message.
                Tuple statTuple = JMSUtil
                        .makeStatusTuple(owner.getStatusSchema(), null, null,
                                t, null, null, null, sessID,
                                "Transaction Commit Failed",
                                "Reason",
                                e.getLocalizedMessage());
                owner.sendOutput(owner.getStatusOutputPort(), statTuple);
            }
            return;
        }

        // Output a successful status
        if (owner.enableStatusPort && owner.processMessages) {
            // Reached only when commit returned without an exception.
            Tuple statTuple = JMSUtil.makeStatusTuple(
                    owner.getStatusSchema(), null, null, t, null, null, null,
                    sessID, "Transaction Commit Successful");
            owner.sendOutput(owner.getStatusOutputPort(), statTuple);
        }
    }

    private void processRollbackCmd(Tuple t) throws StreamBaseException {
        String sessID = (String) JMSUtil.getFieldValueOrNull(t,
                this.cmdFldSessionID);
        // The same sessionID checks as the commit path.
        if (Util.isEmpty(sessID))
            throw new StreamBaseException(String.format(
                    "Expected a non-null, non-empty value for field %s",
                    "sessionID"));

        // An unknown session ID throws here.
        Session sess = this.manager.getSession(sessID);
        if (sess == null)
            throw new StreamBaseException(String.format(
                    "Could not locate JMS Session with ID %s", sessID));

        // false selects rollback in completeTransaction.
        this.manager.completeTransaction(t, sess, sessID, this.owner, false);
    }

    public static void doRollback(Tuple t, Session sess, String sessID,
            JMSOperatorBase owner) throws StreamBaseException {
        try {
            // The failure path sends a status tuple and returns early without rethrowing, as
            // doCommit does.
            sess.rollback();

        } catch (JMSException e) {
            // Output a failure status
            if (owner.enableStatusPort && owner.processMessages) {
                Tuple statTuple = JMSUtil
                        .makeStatusTuple(owner.getStatusSchema(), null, null,
                                t, null, null, null, sessID,
                                "Transaction Rollback Failed",
                                "Reason",
                                e.getLocalizedMessage());
                owner.sendOutput(owner.getStatusOutputPort(), statTuple);
            }
            return;
        }

        // Output a successful status
        if (owner.enableStatusPort && owner.processMessages) {
            // Sent only after rollback returned normally.
            Tuple statTuple = JMSUtil.makeStatusTuple(
                    owner.getStatusSchema(), null, null, t, null, null, null,
                    sessID, "Transaction Rollback Successful");
            owner.sendOutput(owner.getStatusOutputPort(), statTuple);
        }
    }

    @Override
    protected boolean isConsumer() {
        // Not a consumer; this helper only acts on sessions it looks up.
        return false;
    }

}

/*
 * Acknowledges messages named by command tuples. It reads messageAckID, asks the shared manager to
 * acknowledge that ID, and sends a success or failure status tuple to the owner when both
 * processMessages and enableStatusPort are set. A null or empty ID throws. A StreamBaseException
 * from the manager becomes a failure status and a debug log entry instead of being rethrown.
 */
package com.melnodor.sb.adapter.jms2;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.jms.common.Util;

/**
 * Helper class for the JMSAck command operator
 */
public class JMSAckHelper extends JMSHelperBase {

    @Override
    public void processTuple(int inputPort, Tuple t) throws StreamBaseException {
        // inputPort is ignored: every tuple is treated as an acknowledgement command.
        processAckCmd(t);
    }

    private void processAckCmd(Tuple t) throws StreamBaseException {

        String ackID = (String) JMSUtil.getFieldValueOrNull(t,
                this.cmdFldMsgAckID);
        // A null or empty ID rejects the tuple before the manager is called.
        if (Util.isEmpty(ackID))
            throw new StreamBaseException(String.format(
                    "Expected a non-null, non-empty value for field %s", "messageAckID"));

        try {
            // If this throws, control jumps to the catch and no success status is sent.
            this.manager.ackMessage(ackID);

            // Output a successful status
            if (this.owner.processMessages && this.owner.enableStatusPort) {
                Tuple statTuple = JMSUtil.makeStatusTuple(
                        this.owner.getStatusSchema(), ackID, null, t, null,
                        null, null, null, "Message Acknowledged");
                this.owner.sendOutput(this.owner.getStatusOutputPort(),
                        statTuple);
            }
        } catch (StreamBaseException sbe) {
            // Output an unsuccessful status
            if (this.owner.processMessages && this.owner.enableStatusPort) {
                // The failure status adds a Reason entry holding the exception's message.
                Tuple statTuple = JMSUtil.makeStatusTuple(
                        this.owner.getStatusSchema(), ackID, null, t, null,
                        null, null, null, "Message NOT Acknowledged",
                        "Reason", sbe.getLocalizedMessage());
                this.owner.sendOutput(this.owner.getStatusOutputPort(),
                        statTuple);
            }
            // The exception is swallowed, so a failed acknowledgement does not stop processing; it
            // shows only in status output or debug logging.
            if (this.owner.logger.isDebugEnabled()) {
                this.owner.logger.debug(
                        String.format("Error acking message with messageAckID %s: {}", ackID),
                        sbe.getLocalizedMessage());
            }

        }
    }

    @Override
    protected boolean isConsumer() {
        // Not a consumer: this helper does not receive JMS messages itself.
        return false;
    }

}

/*
 * Acknowledges FTL messages on request and reports each outcome on the adapter's status port.
 * Every tuple on input port 0 carries a message ID, which is looked up in the AckMgr shared by all
 * operators in the runtime. The constructor reuses a registered AckMgr, or else creates and
 * registers one, so later adapters find the first one's instance.
 */
package com.melnodor.sb.adapter.tibcoftl;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.status.StatusPort;
import com.melnodor.sb.operator.Operator;

public class FTLAckImpl {
    private StatusPort statusPort = null;
    private Schema.Field msgIDField = null;

    protected AckMgr ackMgr;

    public FTLAckImpl(TibcoFTLAck adapter) {
        this.statusPort = adapter.getStatusPort();
        this.msgIDField = adapter.getMsgIDField();

        Operator.SharedObjectManager som = adapter.getRuntimeEnvironment()
                .getSharedObjectManager();

        this.ackMgr = (AckMgr) som.getSharedObject(AckMgr.SHARED_OBJECT_KEY);

        // If registration throws, the exception is ignored, and this adapter keeps an AckMgr that
        // the shared object manager does not hold.
        if (this.ackMgr == null) {
            this.ackMgr = new AckMgr();

            try {
                som.registerSharedObject(AckMgr.SHARED_OBJECT_KEY, ackMgr);
            } catch (Exception e) {
            }
        }
    }

    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        if (inputPort != 0) {
            statusPort.onStatus(Constants.STATUS_ACTION_FAILED, new String[] { "Reason", "Unknown port" });
            return;
        }

        String msgID = null;

        try {
            msgID = tuple.isNull(0) ? null : tuple.getString(this.msgIDField);

            if (msgID == null) {
                statusPort.onStatus(Constants.STATUS_ACTION_FAILED,
                        new String[] { "Reason", "MessageID must be specified", "OriginatingTuple", tuple.toString() });
                return;
            }

            // A false result covers both an ID that is unknown or already acknowledged and an FTL
            // error during acknowledge. In both cases the ID has left the manager.
            if (this.ackMgr.ackMsg(msgID)) {
                statusPort.onStatus(Constants.STATUS_ACTION_ACKNOWLEDGED,
                        new String[] { "MessageID", msgID, "OriginatingTuple", tuple.toString() });
            } else {
                statusPort.onStatus(Constants.STATUS_ACTION_FAILED,
                        new String[] { "Reason", "Could not acknowledge; message not found", "MessageID", msgID,
                                "OriginatingTuple", tuple.toString() });
            }

        } catch (Exception e) {
            // msgID is still null here if reading the tuple was what threw.
            statusPort.onStatus(Constants.STATUS_ACTION_FAILED, new String[] { "Reason", e.getLocalizedMessage(), "MessageID", msgID,
                    "OriginatingTuple", tuple.toString() });
        }
    }
}

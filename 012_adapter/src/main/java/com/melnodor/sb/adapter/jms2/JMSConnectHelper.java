/*
 * Turns command tuples into connection actions. The command field is matched against Connect and
 * Disconnect, ignoring case, and these call the inherited connect and disconnect; any other value
 * throws. When the base helper reports a connection through onConnected, a connected status is
 * sent.
 */
package com.melnodor.sb.adapter.jms2;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

/**
 * Helper class for the JMSConnect command operator
 */
public class JMSConnectHelper extends JMSHelperBase {

    @Override
    public void processTuple(int inputPort, Tuple t) throws StreamBaseException {
        String cmd = (String) JMSUtil.getFieldValueOrNull(t,
                this.cmdFldCommand);
        // Only null is rejected here; an empty string reaches the dispatch and throws as
        // unrecognized.
        if (cmd == null)
            throw new StreamBaseException(String.format(
                    "Expected a non-null, non-empty value for field %s", "command"));

        // Case is ignored and spaces are not trimmed, so "connect" works but " Connect" throws.
        if (cmd.equalsIgnoreCase("Connect"))
            processConnectCmd(t);
        else if (cmd.equalsIgnoreCase("Disconnect"))
            processDisconnectCmd(t);
        else
            throw new StreamBaseException("Command not recognized: '"
                    + cmd + "'");
    }

    protected boolean processConnectCmd(Tuple t) throws StreamBaseException {
        return connect(false);
    }

    protected void processDisconnectCmd(Tuple t) throws StreamBaseException {
        disconnect(true);
    }

    @Override
    protected boolean isConsumer() {
        return false;
    }

    @Override
    public void onConnected(JMSServer svr) {
        // Reports the connection on the status port through the inherited status helper.
        outputConnectedStatus(svr);
    }

}

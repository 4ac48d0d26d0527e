/*
 * Captures TCP traffic on port 4739 and sends each payload as a tuple of connection identifier and
 * blob on output port 0. Typecheck validates the configured network interface before setting the
 * output schema. run starts the capture, and the capture hands each payload to processStreamData.
 */
package com.melnodor.sb.adapter.ip.common;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.TypecheckException;

/**
 * The smallest TCP reader: payloads of one port, each sent as a tuple; the interface is checked in typecheck.
 */
public class PayloadReader extends TCPReader {
    private String networkInterface = "";
    private final Schema schema = new Schema("", new Schema.Field("connection", CompleteDataType.forString()),
            new Schema.Field("payload", CompleteDataType.forBlob()));

    public PayloadReader() {
        setPortHints(0, 1);
    }

    public String getNetworkInterface() {
        return networkInterface;
    }

    public void setNetworkInterface(String networkInterface) {
        this.networkInterface = networkInterface;
    }

    @Override
    public void typecheck() throws TypecheckException {
        // An invalid interface fails typecheck here, before any output schema is set.
        validateNetworkInterfaceAddr(networkInterface);
        setOutputSchema(0, schema);
    }

    @Override
    protected short getTCPPortNumber() {
        // Must match the port in the capture filter in run; changing one needs the other.
        return 4739;
    }

    @Override
    protected void processStreamData(String connectionIdent, boolean dataIsFromClient, byte[] streamData,
            String sourceAddr, int sourcePort, String destAddr, int destPort) {
        try {
            Tuple t = schema.createTuple();
            t.setString("connection", connectionIdent);
            t.setBlobBuffer("payload", com.melnodor.sb.ByteArrayView.makeView(streamData));
            sendOutput(0, t);
        } catch (Exception e) {
            // A payload that fails to send is logged and dropped while the capture goes on.
            getLogger().warn("payload not sent", e);
        }
    }

    @Override
    public void run() {
        try {
            processPackets(false, networkInterface, null, "tcp port 4739");
        } catch (Exception e) {
            // The end of the capture is logged, not rethrown, so run simply returns.
            getLogger().error("capture ended: " + e.getMessage());
        }
    }
}

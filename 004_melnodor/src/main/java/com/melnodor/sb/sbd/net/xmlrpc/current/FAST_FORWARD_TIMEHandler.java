/*
 * Advances the server's time service by a client-supplied number of milliseconds when the
 * FAST_FORWARD_TIME XML-RPC command arrives, then replies with an empty response. The advance
 * happens while holding the container manager's monitor. The JMX entry point does not touch the
 * clock and returns null.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

import java.util.concurrent.TimeUnit;

public class FAST_FORWARD_TIMEHandler extends BaseXmlRpcHandler implements XmlRpcManager.JMXHandler<String, String> {

    public FAST_FORWARD_TIMEHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.FAST_FORWARD_TIME;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId, XmlRpcRequestProcessor.XmlRpcRequest request,
                                  String[] basicAuth) throws StreamBaseException {
        // The bounds are checked before parameter 0 is read, so the cast and parse below only run
        // on a request that passed the check.
        expectParameters(request, 1,1);
        // The offset arrives as a decimal string; Long.parseLong throws NumberFormatException for
        // anything that is not a plain signed integer, such as "1.5" or "".
        String ts = (String) request.getParameter(0);
        Msg.info("advancing time: " + ts);
        // Locking the container manager object serializes this advance with any other code that
        // synchronizes on that same object.
        synchronized (server.getNode().getContainerManager()) {
            server.getTimeService().advanceBy(Long.parseLong(ts), TimeUnit.MILLISECONDS);
        }
        return new XmlRpcManager.XmlRpcResponseImpl();
    }

    @Override
    public String processJMX(String request) throws StreamBaseException {
        return null;
    }
}

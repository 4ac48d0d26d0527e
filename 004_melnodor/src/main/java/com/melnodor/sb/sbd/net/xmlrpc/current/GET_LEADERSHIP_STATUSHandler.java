/*
 * Reports the server's leadership status. The XML-RPC command takes no parameters and returns the
 * status as an Integer from the server's int form. The JMX call ignores its argument and returns
 * the status object's string form instead, so the two entry points yield different representations
 * of the same state.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

public class GET_LEADERSHIP_STATUSHandler extends BaseXmlRpcHandler implements XmlRpcManager.JMXHandler<String, Object> {

    public GET_LEADERSHIP_STATUSHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.GET_LEADERSHIP_STATUS;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId, XmlRpcRequestProcessor.XmlRpcRequest request,
                                  String[] basicAuth) throws StreamBaseException {
        // Zero parameters are allowed, since the status is server-wide.
        expectParameters(request, 0, 0);
        return new XmlRpcManager.XmlRpcResponseImpl(Integer.valueOf(server.getLeadershipStatusAsInt()));
    }

    @Override
    public String processJMX(Object noop) {
    	// Uses the status object's toString, not the integer code returned over XML-RPC.
    	return server.getLeadershipStatus().toString();
	}
}

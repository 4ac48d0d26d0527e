/*
 * Sets the server's leadership status from a text value, over XML-RPC or JMX. Both paths decode
 * the text with Constants.LeadershipStatus.decode and pass the result to the server. The XML-RPC
 * path first requires exactly one parameter and converts it with toString, so any parameter type
 * is accepted as long as its text decodes.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.Constants;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

public class SET_LEADERSHIP_STATUSHandler extends BaseXmlRpcHandler
        implements XmlRpcManager.JMXHandler<Object, String> {

    public SET_LEADERSHIP_STATUSHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.SET_LEADERSHIP_STATUS;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId, XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        expectParameters(request, 1, 1);
        server.setLeadershipStatus(Constants.LeadershipStatus.decode(request.getParameter(0).toString()));
        return new XmlRpcManager.XmlRpcResponseImpl();
    }

    @Override
    public Object processJMX(String request) throws StreamBaseException {
        // The JMX string is decoded as given, with no check on its content before decode.
        server.setLeadershipStatus(Constants.LeadershipStatus.decode(request));
        return null;
    }
}

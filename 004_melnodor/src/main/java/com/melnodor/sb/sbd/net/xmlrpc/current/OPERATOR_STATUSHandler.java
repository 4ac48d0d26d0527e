/*
 * Returns the node's operator status lines for one container. process accepts zero or one
 * parameter and gets the name from getContainerName using the request, the path and index 0, while
 * processJMX passes its argument straight to the node.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

@SuppressWarnings({"rawtypes"})
public class OPERATOR_STATUSHandler extends BaseXmlRpcHandler implements XmlRpcManager.JMXHandler<String[],String> {
    public OPERATOR_STATUSHandler(StreamBaseServer server) {
        super(server);
    }

    public XmlRpcCommands getMethod() { return XmlRpcCommands.OPERATOR_STATUS; }

    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
                                                   XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth)
        throws StreamBaseException
    {
        // At most one parameter is allowed, and zero is also accepted.
        expectParameters(request, 0, 1);
        String[] results = server.getNode().operatorStatus(getContainerName(request,path,0,true));
        return new XmlRpcManager.XmlRpcResponseImpl(results);
    }

    // The container string goes to the node unchanged, with none of the path handling that the
    // XML-RPC form does.
    public String [] processJMX(String container) throws StreamBaseException {
        return server.getNode().operatorStatus(container);
    }
}

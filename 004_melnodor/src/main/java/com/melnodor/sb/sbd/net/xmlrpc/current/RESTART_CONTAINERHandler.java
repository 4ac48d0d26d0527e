/*
 * Restarts a single named container on the node. The XML-RPC form reads the name from its one
 * required parameter and returns an empty response. The JMX form reads args[0] and returns null.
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
public class RESTART_CONTAINERHandler extends BaseXmlRpcHandler implements XmlRpcManager.JMXHandler<Object,Object[]> {

    public RESTART_CONTAINERHandler(StreamBaseServer server) {
        super(server);
    }

    public XmlRpcCommands getMethod() { return XmlRpcCommands.RESTART_CONTAINER; }

    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
                                                   XmlRpcRequestProcessor.XmlRpcRequest request, String [] basicAuth)
        throws StreamBaseException
    {
        // Exactly one parameter, the container name, is accepted.
        expectParameters(request, 1, 1);
        String containerName = (String)request.getParameter(0);
        server.getNode().restartContainer(containerName);
        return new XmlRpcManager.XmlRpcResponseImpl();
    }

    public Object processJMX(Object[] args) throws StreamBaseException {
        // Only args[0] is read, and any further elements are ignored.
        server.getNode().restartContainer((String)args[0]);
        return null;
    }
}

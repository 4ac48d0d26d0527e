/*
 * Returns the mapper cache contents of a named container as a string. The XML-RPC command and the
 * JMX call both pass the container name to one private helper, so their results match. The name is
 * used as given, with no resolution against the request path, and lookup errors surface as
 * StreamBaseException.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

public class GET_MAPPER_CACHE_CONTENTHandler extends BaseXmlRpcHandler implements
        XmlRpcManager.JMXHandler<String, String> {


    public GET_MAPPER_CACHE_CONTENTHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.GET_MAPPER_CACHE_CONTENT;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId, XmlRpcRequestProcessor.XmlRpcRequest request,
                                  String[] basicAuth) throws StreamBaseException {
        // Parameter 0 is the container name; the cast assumes the client sent it as a string.
        expectParameters(request, 1);
        return new XmlRpcManager.XmlRpcResponseImpl(getMapperCacheAsString((String) request.getParameter(0)));
    }

    @Override
    public String processJMX(String request) throws StreamBaseException {
        return getMapperCacheAsString(request);
    }

    /**
     * Fetches the container through the node's container manager and returns what its
     * getMappersCache reports.
     */
    private String getMapperCacheAsString(String containerName) throws StreamBaseException {
    	return server.getNode().getContainerManager().getContainer(containerName).getMappersCache();
    }
}

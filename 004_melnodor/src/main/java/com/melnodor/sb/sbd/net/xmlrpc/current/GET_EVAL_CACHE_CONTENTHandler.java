/*
 * Returns the text of every evaluation cache held by a named container. The XML-RPC command and
 * the JMX call both take the container name and route it through one private helper, so both
 * return the same string. The name is used as given, not resolved against a request path.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

public class GET_EVAL_CACHE_CONTENTHandler extends BaseXmlRpcHandler
        implements XmlRpcManager.JMXHandler<String, String> {

    public GET_EVAL_CACHE_CONTENTHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.GET_EVAL_CACHE_CONTENT;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId, XmlRpcRequestProcessor.XmlRpcRequest request,
                                  String[] basicAuth) throws StreamBaseException {
        // Parameter 0, the container name, is passed straight to the helper.
        expectParameters(request, 1);
        return new XmlRpcManager.XmlRpcResponseImpl(getEvalCacheAsString((String) request.getParameter(0)));
    }

    @Override
    public String processJMX(String request) throws StreamBaseException {
        return getEvalCacheAsString(request);
    }

    /**
     * Looks the container up through the node's container manager and asks it for the combined
     * content of all its evaluation caches; lookup failures surface as StreamBaseException.
     */
    private String getEvalCacheAsString(String containerName) throws StreamBaseException {
        return server.getNode().getContainerManager().getContainer(containerName)
                     .getAllEvalCachesContent();
    }
}

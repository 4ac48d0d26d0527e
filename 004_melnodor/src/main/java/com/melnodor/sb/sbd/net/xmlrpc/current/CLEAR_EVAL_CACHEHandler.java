/*
 * Clears a named container's cached content over XML-RPC or JMX. Both routes call
 * doClearEvalCaches, which looks the container up in the node's container manager and returns the
 * string that clearCacheContent gives back.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

public class CLEAR_EVAL_CACHEHandler extends BaseXmlRpcHandler implements XmlRpcManager.JMXHandler<String, String>
{
    public CLEAR_EVAL_CACHEHandler(StreamBaseServer server)
    {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod()
    {
        return XmlRpcCommands.CLEAR_EVAL_CACHE;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth)
            throws StreamBaseException
    {
        // Exactly one parameter, the container name, is accepted, and the cleared-cache string is
        // returned as the response value.
        expectParameters(request, 1);
        return new XmlRpcManager.XmlRpcResponseImpl(doClearEvalCaches((String) request.getParameter(0)));
    }
    
    /**
     * JMX support
     */
    @Override
    public String processJMX(String containerName) throws StreamBaseException
    {
    	return doClearEvalCaches(containerName);
    }
    
    
    private String doClearEvalCaches(String containerName) throws StreamBaseException
    {
    	// Both entry points end here, so their results are the same string for the same container
    	// name.
    	return server.getNode().getContainerManager().getContainer(containerName).clearCacheContent();
    }
}

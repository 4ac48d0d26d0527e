/*
 * Drains a container on the node for the XML-RPC DRAIN command; this handler has no JMX entry
 * point.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

public class DRAINHandler extends BaseXmlRpcHandler {

    public DRAINHandler(StreamBaseServer server)
    {
        super(server);
    }
    
    @Override
    public XmlRpcCommands getMethod()
    {
        return XmlRpcCommands.DRAIN;
    }

	@Override
	public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
	        XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
		// Zero or one parameter is allowed; getContainerName is given both the request and its
		// path, so the call also works with no parameter.
		expectParameters(request, 0, 1);
		server.getNode().drain(getContainerName(request, path, 0));
		// The response carries no value; a failed drain surfaces only as an exception.
		return new XmlRpcManager.XmlRpcResponseImpl();
	}
}

/*
 * Resumes a container or operator on the node, passing false as the second argument of resume.
 * process accepts zero or one parameter and gets the target from getContainerOrOperatorName using
 * the request, the path and index 0, while processJMX passes its argument through unchanged.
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
public class RESUMEHandler extends BaseXmlRpcHandler implements XmlRpcManager.JMXHandler<Object,String> {

    public RESUMEHandler(StreamBaseServer server) {
        super(server);
    }

    public XmlRpcCommands getMethod() { return XmlRpcCommands.RESUME; }

    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
                                  XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth)
        throws StreamBaseException
    {
        // Zero parameters are allowed, and in that case the target is whatever
        // getContainerOrOperatorName returns.
        expectParameters(request, 0, 1);

        server.getNode().resume(getContainerOrOperatorName(request, path, 0), false);
        return new XmlRpcManager.XmlRpcResponseImpl();
    }

    public Object processJMX(String container) throws StreamBaseException {
        server.getNode().resume(container,false);
        return null;
    }
}

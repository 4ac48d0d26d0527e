/*
 * Suspends a container or operator on the node through XML-RPC or JMX, calling the node's suspend
 * with the flag false on both paths.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

public class SUSPENDHandler extends BaseXmlRpcHandler
        implements XmlRpcManager.JMXHandler<Object, String> {

    public SUSPENDHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.SUSPEND;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId, XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        // Takes zero or one parameter. getContainerOrOperatorName is called even with none, so the
        // target in that case is whatever it returns.
        expectParameters(request, 0, 1);
        server.getNode().suspend(getContainerOrOperatorName(request, path, 0), false);
        return new XmlRpcManager.XmlRpcResponseImpl();
    }


    @Override
    public Object processJMX(String container) throws StreamBaseException {
        // The JMX string is passed through unchanged, without the path resolution the XML-RPC path
        // applies.
        server.getNode().suspend(container, false);
        return null;
    }
}

/*
 * Shuts down the server, or a named container or operator, on request over XML-RPC or JMX. One
 * class can serve more than one command, because the command it answers to is given to the
 * constructor and stored. Both paths end in shutdownServer with the same second argument, 0.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

public class SHUTDOWNHandler extends BaseXmlRpcHandler
        implements XmlRpcManager.JMXHandler<Object, String> {

    /**
     * Returned by getMethod, so the same handler type can be registered under different commands.
     */
    private final XmlRpcCommands method;

    public SHUTDOWNHandler(StreamBaseServer server, XmlRpcCommands method) {
        super(server);
        this.method = method;
    }

    @Override
    public XmlRpcCommands getMethod() {
        return this.method;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId, XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth)
        throws StreamBaseException {
        expectParameters(request, 0, 1);
        String containerOrOperatorName = "";

        // With no parameter the name stays empty. With one, it is resolved against the request
        // path by getContainerOrOperatorName.
        if (request.getParameterCount() == 1) {
            containerOrOperatorName = getContainerOrOperatorName(request, path, 0);
        }
        server.shutdownServer(containerOrOperatorName, 0);
        return new XmlRpcManager.XmlRpcResponseImpl();
    }

    @Override
    public Object processJMX(String arg) throws StreamBaseException {
        String containerOrOperatorName = "";
        // Any input that Util.isEmpty accepts is replaced by the empty name, so shutdownServer
        // receives the same value as for an XML-RPC call with no parameter.
        if (!Util.isEmpty(arg)) {
            containerOrOperatorName = arg;
        }
        server.shutdownServer(containerOrOperatorName, 0);
        return null;
    }

}

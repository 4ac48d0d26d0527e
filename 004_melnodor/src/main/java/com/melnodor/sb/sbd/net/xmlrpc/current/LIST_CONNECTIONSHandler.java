/*
 * Reports the server's client connections. XML-RPC callers may pass any number of string
 * arguments, which go straight to server.listConnections, and that result is returned as is. JMX
 * callers pass at most one string, and the result is also run through
 * XmlRpcAdmin.processListConnections and returned as a list.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.XmlRpcAdmin;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LIST_CONNECTIONSHandler extends BaseXmlRpcHandler implements XmlRpcManager.JMXHandler<List<String>, String>
{
    public LIST_CONNECTIONSHandler(final StreamBaseServer server)
    {
        super(server);
    }
    
    @Override
    public XmlRpcCommands getMethod()
    {
        return XmlRpcCommands.LIST_CONNECTIONS;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(final String path,
                                  final String connectionId,
                                  final XmlRpcRequestProcessor.XmlRpcRequest request,
                                  final String[] basicAuth)
        throws StreamBaseException
    {
        expectParameters(request, 0, Integer.MAX_VALUE);
        
        final List<String> args = new ArrayList<String>(request.getParameterCount());
        // Every parameter is cast to String, so a non-string parameter fails here before
        // listConnections is called.
        for (final Object p : request.getParams())
            args.add((String)p);
        return new XmlRpcManager.XmlRpcResponseImpl(server.listConnections(args));
    }

    @Override
    public List<String> processJMX(final String request) throws StreamBaseException
    {
        // A null or zero-length JMX argument becomes an empty argument list; any other value is
        // passed as a one-element list, so "abc" becomes ["abc"].
        if (request == null || request.length() == 0)
            return Arrays.asList(XmlRpcAdmin.processListConnections(server.listConnections(Collections.<String>emptyList())));
        return Arrays.asList(XmlRpcAdmin.processListConnections(server.listConnections(Arrays.asList(request))));
    }
}

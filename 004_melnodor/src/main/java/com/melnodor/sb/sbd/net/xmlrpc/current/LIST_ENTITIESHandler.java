/*
 * Lists the entities of a container through the node's listEntities, called from XML-RPC or JMX.
 * The XML-RPC route reads a path, an integer flag value and an optional strategy name. It takes
 * the container from the path when the path has more than one component, and from the request URI
 * otherwise. The JMX route needs exactly three strings and always uses FLATTEN. It reports any
 * failure as a StreamBaseException whose message lists the arguments.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.qt.dtm.runtime.DtmUtils;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

public class LIST_ENTITIESHandler extends BaseXmlRpcHandler
    implements XmlRpcManager.JMXHandler<String[], String[]>
{    
    public LIST_ENTITIESHandler(final StreamBaseServer server)
    {
        super(server);
    }
    
    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(final String path,
                                  final String connectionId,
                                  final XmlRpcRequestProcessor.XmlRpcRequest request,
                                  final String[] basicAuth)
        throws StreamBaseException
    {
        expectParameters(request, 2, 3);
        final Path p = new Path((String)request.getParameter(0));
        final Integer flags = (Integer) request.getParameter(1);
        // FLATTEN applies when the optional third parameter is absent; when it is present,
        // Util.extractEnum converts it from its string name.
        CaptureTransformStrategy strategy = CaptureTransformStrategy.FLATTEN;
        if (request.getParameterCount() == 3)
            strategy =
                Util.extractEnum(CaptureTransformStrategy.class, (String)request.getParameter(2));
        
        final String[] results;
        // For a path with components a, b, c the container is a and the entity is c, and b is not
        // used; a one-component path a looks up entity a in the URI's container.
        if (p.getNumComponents() > 1)
            // if there was a "component" in the passed-in name, use that as the container
            results =
                server.getNode().listEntities(p.getFirstComponent(), p.getLastComponent(), flags, strategy);
        else
            results =
                server.getNode().listEntities(getURIContainer(path), p.getFirstComponent(), flags, strategy);
        return new XmlRpcManager.XmlRpcResponseImpl(results);
    }

    @Override
    public XmlRpcCommands getMethod()
    {
        return XmlRpcCommands.LIST_ENTITIES;
    }
    
    @Override
    public String[] processJMX(final String[] args) throws StreamBaseException
    {
        if (args.length != 3)
            throw new StreamBaseException(Msg.format("{0} requires 3 parameters - container name, entity name, and flags : {1}",
                                                     XmlRpcCommands.LIST_ENTITIES,
                                                     Util.join(",", args)));
        try {
            // args[2] is parsed as a decimal integer; text such as "x" throws
            // NumberFormatException, which the catch below turns into the formatted error.
            return server.getNode().listEntities(args[0],
                                                 args[1],
                                                 Integer.parseInt(args[2]),
                                                 CaptureTransformStrategy.FLATTEN);
        }
        catch (final Throwable e) {
            // The message reported is taken from whatever DtmUtils.checkForTransactionException
            // returns for e, and no exception is attached as the cause.
            final Throwable cause = DtmUtils.checkForTransactionException(e);
            throw new StreamBaseException(Msg.format("ERROR: {0}: with parameters {1}: exception= {2}",
                                                     XmlRpcCommands.LIST_ENTITIES,
                                                     Util.join(",", args),
                                                     cause.getMessage()));
        }
    }
}

/*
 * Splits the request into string arguments, passes them to the internal command runner for the
 * server's node, and returns the runner's string results, reachable as an XML-RPC method or a JMX
 * operation. The two entry points report errors differently. The XML-RPC path keeps a
 * StreamBaseException as thrown and wraps any other throwable. The JMX path turns every failure
 * into a new exception that holds only a formatted message.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.InternalCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

public class INTERNAL_COMMANDHandler extends BaseXmlRpcHandler
    implements XmlRpcManager.JMXHandler<String[], String[]>
{    
    public INTERNAL_COMMANDHandler(final StreamBaseServer server)
    {
        super(server);
    }
    
    @Override
    public XmlRpcCommands getMethod()
    {
        return XmlRpcCommands.INTERNAL_COMMAND;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(final String path,
                                  final String connectionId,
                                  final XmlRpcRequestProcessor.XmlRpcRequest request,
                                  final String[] basicAuth)
        throws StreamBaseException
    {
        // At least one parameter is required and there is no upper limit; each parameter is cast
        // to String in the loop below.
        expectParameters(request, 1, Integer.MAX_VALUE);
        
        final String[] args = new String[request.getParameterCount()];
        for (int i=0; i < request.getParameterCount(); i++)
            args[i] = (String)request.getParameter(i);
        try {
            final String[] results = InternalCommands.run(server.getNode(), args);
            return new XmlRpcManager.XmlRpcResponseImpl(results);
        }
        catch (final StreamBaseException e) {
            // Rethrown as is, so the caller sees the original exception rather than one nested
            // inside a second StreamBaseException by the catch below.
            throw e;
        }
        catch (final Throwable t) {
            throw new StreamBaseException(t);
        }
    }

    @Override
    public String[] processJMX(final String[] request)
        throws StreamBaseException
    {
        try {
            return InternalCommands.run(server.getNode(), request);
        }
        catch (final Throwable e) {
            // The caught exception is not chained as a cause; only its message text survives in
            // the new one.
            throw new StreamBaseException(Msg.format("ERROR: {0}: {1}",
                                                     XmlRpcCommands.INTERNAL_COMMAND,
                                                     e.getMessage()));
        }
    }
}

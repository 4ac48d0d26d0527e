/*
 * Closes client connections on request, either the one named by its id bytes or every connection
 * the node currently lists. XML-RPC callers pass the id as raw bytes and JMX callers pass it as a
 * hex string. Both routes meet in killConnectionImpl, which gathers the non-empty messages the
 * server returns for the connections it kills.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

import java.util.ArrayList;
import java.util.List;

public class KILL_CONNECTIONSHandler extends BaseXmlRpcHandler implements XmlRpcManager.JMXHandler<List<String>, String>
{
    public KILL_CONNECTIONSHandler(final StreamBaseServer server)
    {
        super(server);
    }
    
    @Override
    public XmlRpcCommands getMethod()
    {
        return XmlRpcCommands.KILL_CONNECTIONS;
    }
    
    /**
     * The implementation of the "killConnections" function for the Admin client.
     *
     * @param kid the bytes of the connection id, or null to perform the
     *        "Kill All" operation.
     * @return the non-empty results reported for each killed connection.
     * @throws StreamBaseException if anything goes wrong.
     */
    public List<String> killConnectionImpl(final byte[] kid) throws StreamBaseException
    {
        final List<String> results = new ArrayList<String>();
        if (kid == null) {
            Msg.debug("KillAllConnections");
            // Close all client connections.
            //
            for (final ByteString id : server.getNode().getConnectionIds()) {
                // Each connection is killed on its own call; a result that Util.isEmpty reports as
                // empty is dropped, so the list can be shorter than the number of connections, or
                // empty.
                final String result = server.killConnection(id);
                if (!Util.isEmpty(result))
                    results.add(result);
            }
        }
        else {
            // Wrapping the bytes gives the same ByteString id type that getConnectionIds supplies
            // in the kill-all branch.
            final ByteString killConnectionId = new ByteString(kid);
            Msg.debug("KillConnection: {0}", killConnectionId);
            final String result = server.killConnection(killConnectionId);
            if (!Util.isEmpty(result))
                results.add(result);
        }
        return results;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(final String path,
                                  final String connectionId,
                                  final XmlRpcRequestProcessor.XmlRpcRequest request,
                                  final String[] basicAuth)
        throws StreamBaseException
    {
        expectParameters(request, 0, 1);
        // With no parameter kid stays null, which selects the kill-all branch; a single parameter
        // must be a byte array or the cast fails.
        byte[] kid = null;
        if (request.getParameterCount() == 1)
            kid = (byte[])request.getParameter(0);
        
        return new XmlRpcManager.XmlRpcResponseImpl(killConnectionImpl(kid));
    }
    
    // ---- processJMX ------------------------------------------------------
    
    @Override
    public List<String> processJMX(final String arg)
        throws StreamBaseException
    {
        // An empty JMX argument means kill all; any other text is turned into id bytes by
        // Util.fromHexString and names a single connection.
        if (Util.isEmpty(arg))
            return killConnectionImpl(null);
        else
            return killConnectionImpl(Util.fromHexString(arg));
    }
}

package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.runtime.NoSuchComponentException;
import com.melnodor.sb.sbd.DequeueHandle;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

/**
 * Same lookup as GET_STREAM_PROPERTIES, but keyed by a properties hash instead of a path, with no
 * strategy parameter.
 */
public class GET_STREAM_PROPERTIES_BY_HASHHandler extends BaseXmlRpcHandler
{
    public GET_STREAM_PROPERTIES_BY_HASHHandler(final StreamBaseServer server)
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
        expectParameters(request, 1);
        
        // The single parameter must arrive as a byte array. Any other type fails this cast with
        // ClassCastException, not StreamBaseException.
        final byte[] hash = (byte[])request.getParameter(0);
        
        String streamPropertiesXML;
        try {
            streamPropertiesXML =
                server.getNode().getContainerManager().getStreamInfoForHash(hash).getStreamPropertiesXmlText();
        }
        catch (final NoSuchComponentException e) {
            // If the StreamProperties can't be found by asking the ContainerManager then maybe they're local to a
            // DequeueHandle that has been set up.
            //
            final ByteString connId = new ByteString(connectionId);
            // The fallback looks up the same hash, wrapped as a ByteString, in the calling
            // connection's DequeueHandle.
            final DequeueHandle handle = server.getNode().getDequeueHandle(connId);
            if (handle == null)
                // No. We really don't know anything about the caller's request so punt.
                //
                throw e;
            
            // We found a DequeueHandle but, again, maybe it doesn't know anything about the caller's request. If it is
            // aware of it, though, its StreamProperties object will have just what we want.
            //
            final StreamProperties props = handle.get(new ByteString(hash));
            // Either miss rethrows the ContainerManager's original exception, so both paths report
            // the same failure.
            if (props == null)
                // Nope.
                //
                throw e;
            streamPropertiesXML = Xml.serialize(props.as_xml(), true);
        }
        return new XmlRpcManager.XmlRpcResponseImpl(streamPropertiesXML);
    }
    
    @Override
    public XmlRpcCommands getMethod()
    {
        return XmlRpcCommands.GET_STREAM_PROPERTIES_BY_HASH;
    }
}

package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.runtime.NoSuchComponentException;
import com.melnodor.sb.sbd.DequeueHandle;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

/**
 * Returns the stream properties XML for a container path. If the node has no such component, the
 * caller's own DequeueHandle is asked before failing.
 */
public class GET_STREAM_PROPERTIESHandler extends BaseXmlRpcHandler
{
    public GET_STREAM_PROPERTIESHandler(final StreamBaseServer server)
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
        // The request carries the stream path and, optionally, the name of a
        // CaptureTransformStrategy.
        expectParameters(request, 1, 2);
        
        final Path propsPath = parseContainer(path, (String)request.getParameter(0));
        
        final CaptureTransformStrategy strategy;
        // Without a second parameter the strategy defaults to FLATTEN.
        if (request.getParameterCount() == 2)
            strategy = Util.extractEnum(CaptureTransformStrategy.class, (String)request.getParameter(1));
        else
            strategy = CaptureTransformStrategy.FLATTEN;
        // The check runs on the default strategy as well, and before any lookup.
        disallowRaw(strategy);
        
        String streamPropertiesXML;
        try {
            streamPropertiesXML =
                server.getNode().getStreamInfo(propsPath,
                                               strategy).getStreamPropertiesXmlText();
        }
        catch (final NoSuchComponentException e) {
            // If the StreamProperties can't be found by asking the node then maybe they're local to a
            // DequeueHandle that has been set up.
            //
            final ByteString connId = new ByteString(connectionId);
            // The fallback is keyed by the calling connection's id, so it only finds properties
            // that this connection's handle holds.
            final DequeueHandle handle = server.getNode().getDequeueHandle(connId);
            // Rethrowing the original exception means the caller sees the node's error, not one
            // specific to the fallback.
            if (handle == null)
                // No. We really don't know anything about the caller's request so punt.
                //
                throw e;
            
            // We found a DequeueHandle but, again, maybe it doesn't know anything about the caller's request. If it is
            // aware of it, though, its StreamProperties object will have just what we want.
            //
            final StreamProperties props = handle.get(propsPath);
            if (props == null)
                // Nope.
                //
                throw e;
            // The fallback builds the XML from the StreamProperties object, while the node path
            // returns ready-made XML text.
            streamPropertiesXML = Xml.serialize(props.as_xml(), true);
        }
        return new XmlRpcManager.XmlRpcResponseImpl(streamPropertiesXML);
    }
    
    @Override
    public XmlRpcCommands getMethod()
    {
        return XmlRpcCommands.GET_STREAM_PROPERTIES;
    }
}

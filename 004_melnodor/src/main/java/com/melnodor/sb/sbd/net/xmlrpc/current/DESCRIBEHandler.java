/*
 * Returns the description of a named entity, with the name resolved as a path through
 * parseContainer and passed to server.describe. Over XML-RPC an empty or null description raises
 * NoSuchComponentException. Over JMX the description is returned as is, empty included, and the
 * base path comes from getHTTPPath("").
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.runtime.NoSuchComponentException;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

public class DESCRIBEHandler extends BaseXmlRpcHandler implements XmlRpcManager.JMXHandler<String, String>
{
    public DESCRIBEHandler(StreamBaseServer server)
    {
        super(server);
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth)
            throws StreamBaseException
    {
        expectParameters(request, 1);
        // The single parameter is resolved against the request path into a Path whose first
        // component is the container.
        Path entity = parseContainer(path, (String) request.getParams().get(0));

        // describe receives the container component and the full path text.
        String description =
            server.describe(entity.getFirstComponent(), entity.toString());

        // Util.isEmpty treats both null and empty text as a missing entity.
        if ( Util.isEmpty(description) )
        {
            throw new NoSuchComponentException("No such entity \"" + entity + "\"");
        }
        else
        {
            return new XmlRpcManager.XmlRpcResponseImpl(description);
        }
    }
    
    /**
     * JMX support
     */
    @Override
    public String processJMX(String request) throws StreamBaseException
    {
        // With no request path available, the JMX call builds one with getHTTPPath("").
        Path entity = parseContainer(getHTTPPath(""), request);

        return server.describe(entity.getFirstComponent(), entity.toString());
    }
    
    @Override
    public XmlRpcCommands getMethod()
    {
        return XmlRpcCommands.DESCRIBE;
    }
}

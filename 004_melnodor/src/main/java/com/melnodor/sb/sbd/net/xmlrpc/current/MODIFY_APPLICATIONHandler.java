/*
 * Takes an application sent as a byte array and gives it to the node's addContainer under the
 * container name read from the request URI. The call also passes a resolver built from the
 * environment's configuration file. The work runs inside addContainer, and the handler returns an
 * empty response once that call completes.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.containers.ByteArrayContainerDescriptor;
import com.melnodor.sb.containers.ContainerDescriptor;
import com.melnodor.sb.sbd.ConfFileResolver;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

public class MODIFY_APPLICATIONHandler extends BaseXmlRpcHandler
{
    public MODIFY_APPLICATIONHandler(final StreamBaseServer server)
    {
        super(server);
    }
    
    @Override
    public boolean processInAThread()
    {
        return true;
    }
    
    @Override
    public XmlRpcCommands getMethod()
    {
        return XmlRpcCommands.MODIFY_APPLICATION;
    }
    
    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(final String path,
                                  final String connectionId,
                                  final XmlRpcRequestProcessor.XmlRpcRequest request,
                                  final String[] basicAuth)
        throws StreamBaseException
    {
        expectParameters(request, 1);
        
        final String containerName = getURIContainer(path, true);
        // The single parameter must be a byte array, or the cast fails before any container is
        // touched.
        final byte[] application = (byte[])request.getParameter(0);
        
        final ContainerDescriptor app = new ByteArrayContainerDescriptor(containerName, application, null);
        server.getNode().addContainer(app,
                                      new ConfFileResolver(server.getNode().getEnv().getConfFile()),
                                      null,
                                      ProgressMonitorWithWarnings.nullMonitor());
        // The response holds no data; a failure in addContainer reaches the caller as its
        // exception instead.
        return new XmlRpcManager.XmlRpcResponseImpl();
    }

}

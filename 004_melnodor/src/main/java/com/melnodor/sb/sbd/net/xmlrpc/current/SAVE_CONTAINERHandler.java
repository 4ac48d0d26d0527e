package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

/**
 * Sends back the application archive (.sbar) a container was made from, as one byte array that
 * sbadmin saveContainer writes to a file. The archive can be added again with addContainer.
 */
public class SAVE_CONTAINERHandler extends BaseXmlRpcHandler {

    public SAVE_CONTAINERHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.SAVE_CONTAINER;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
                                  XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth)
        throws StreamBaseException
    {
        expectParameters(request, 1, 1);
        String containerName = (String) request.getParameter(0);
        return new XmlRpcManager.XmlRpcResponseImpl(
            server.getNode().getContainerManager().getContainer(containerName).getArchive());
    }
}

/*
 * Removes a container from the node, then runs artifact-service cleanup for it. Both entry points
 * follow that same order, so if removal throws, cleanup is skipped. The XML-RPC form accepts only
 * "--verbose" as an optional second parameter, and with it returns a one-line confirmation;
 * otherwise the response is empty.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;
import com.tibco.ep.sb.ads.internal.ArtifactService;

import java.util.Arrays;

@SuppressWarnings({"rawtypes"})
public class REMOVE_CONTAINERHandler extends BaseXmlRpcHandler implements XmlRpcManager.JMXHandler<Object,String> {

    public REMOVE_CONTAINERHandler(StreamBaseServer server) {
        super(server);
    }

    public XmlRpcCommands getMethod() { return XmlRpcCommands.REMOVE_CONTAINER; }

    // The JMX form takes no verbose option and always returns null.
    public Object processJMX(String containerName) throws StreamBaseException {
        server.getNode().removeContainer(containerName);
        artifactServiceCleanup(containerName);
        return null;
    }
    
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
                                  XmlRpcRequestProcessor.XmlRpcRequest request, String [] basicAuth)
        throws StreamBaseException
    {
        // The container name is required, and at most one more parameter may follow it.
        expectParameters(request, 1, 2);
        String containerName = (String)request.getParameter(0);
        boolean verbose = false;
        
        if (request.getParameterCount() == 2) {
            String verboseParam = (String)request.getParameter(1);
            // Any second parameter other than "--verbose" is rejected before the container is
            // touched.
            if (!verboseParam.equals("--verbose")) {
                throw new StreamBaseException(Msg.format("removeContainer: {0} " +
                                                         "unable to parse options: {1}",
                                                         containerName,
                                                         request.getParams()));
            }
            verbose = true;
        }
        
        Msg.info("RemoveContainer {0}", containerName);
        server.getNode().removeContainer(containerName);
        artifactServiceCleanup(containerName);

        if (verbose) {
            return new XmlRpcManager.XmlRpcResponseImpl(Arrays.asList(
                new String[] { Msg.format("Container {0} removed", containerName) }));

        }
        else {
            return new XmlRpcManager.XmlRpcResponseImpl();
        }
    }

    // Cleanup runs only when AbstractTransaction.transactionAvailable() reports true; otherwise it
    // is silently skipped.
    void artifactServiceCleanup(String containerName) {
        if (AbstractTransaction.transactionAvailable()) {
            ArtifactService.getArtifactService().containerCleanup(containerName);
        }
    }
}

/*
 * Reports whether a named container is "CHILD", "SYSTEM" or "NORMAL", through both the XML-RPC and
 * the JMX entry points. Both paths look the container up by its plain name through the node's
 * container manager and apply the same precedence. A container flagged as both child and system
 * reports "CHILD", because that test runs first.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

public class GET_CONTAINER_TYPEHandler extends BaseXmlRpcHandler implements XmlRpcManager.JMXHandler<Object, String> {

    public GET_CONTAINER_TYPEHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.GET_CONTAINER_TYPE;
    }

    @Override
    public String processJMX(String containerName) throws StreamBaseException {
        // A container that is neither child nor system keeps this default, e.g. an ordinary user
        // container yields "NORMAL".
        String type = "NORMAL";
        if (server.getNode().getContainerManager().getContainer(containerName).isChildContainer()) {
            type = "CHILD";
        } else if (server.getNode().getContainerManager().getContainer(containerName).isSystemContainer()) {
            type = "SYSTEM";
        }

        return type;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId, XmlRpcRequestProcessor.XmlRpcRequest request,
                                  String[] basicAuth) throws StreamBaseException {
        // One parameter, the container name, is required; it is used as given, not resolved
        // against the request path.
        expectParameters(request, 1);
        String containerName = (String) request.getParameter(0);
        Msg.info("GetContainerType {0}", containerName);

        String type = "NORMAL";
        if (server.getNode().getContainerManager().getContainer(containerName).isChildContainer()) {
            type = "CHILD";
        } else if (server.getNode().getContainerManager().getContainer(containerName).isSystemContainer()) {
            type = "SYSTEM";
        }

        return new XmlRpcManager.XmlRpcResponseImpl(type);
    }

}

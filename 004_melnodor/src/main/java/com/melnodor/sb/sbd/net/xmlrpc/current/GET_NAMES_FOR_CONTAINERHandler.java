/*
 * Lists the names that the system module's identity manager has recorded for a numeric container
 * id, in reply to the GET_NAMES_FOR_CONTAINER XML-RPC command. The handler always consults the
 * system container's module, whatever container the request path names. It offers no JMX entry
 * point.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.monitor.StatsUtil;
import com.melnodor.sb.runtime.SystemModule;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

public class GET_NAMES_FOR_CONTAINERHandler extends BaseXmlRpcHandler {


    public GET_NAMES_FOR_CONTAINERHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.GET_NAMES_FOR_CONTAINER;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId, XmlRpcRequestProcessor.XmlRpcRequest request,
                                  String[] basicAuth) throws StreamBaseException {
        // The id arrives as an XML-RPC int and is auto-unboxed; the request path is not used.
        int containerId = (Integer) request.getParameter(0);
        // The system container's module is cast to SystemModule because the identity manager is
        // taken from that type.
        SystemModule mod = (SystemModule) server.getNode().getContainerManager()
                                                .getSystemContainer().getModule();
        StatsUtil.IdentityManager identity = mod.getIdentityManager();
        // The result from getAllForContainer is passed through unchanged as the response value.
        return new XmlRpcManager.XmlRpcResponseImpl(identity.getAllForContainer(containerId));
    }
}

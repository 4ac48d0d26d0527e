/*
 * Cancels a subscription held by the caller's connection. The connection id finds the node's
 * dequeue handle, and the second request parameter, resolved against the HTTP path, gives the
 * logical path to drop. A connection with no handle still gets the same empty success response.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.DequeueHandle;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.xmlrpc.XmlRpcManager.XmlRpcResponseImpl;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor.XmlRpcRequest;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor.XmlRpcResponse;

public class UNSUBSCRIBEHandler extends BaseXmlRpcHandler {
    public UNSUBSCRIBEHandler(StreamBaseServer server) {
        super(server);
    }

    public XmlRpcResponse process(String httpPath, String connectionId, XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        expectParameters(request, 2);
        // The node looks up handles by a ByteString key, so the connection id string is wrapped
        // first.
        ByteString connId = new ByteString(connectionId);
        DequeueHandle handle = server.getNode().getDequeueHandle(connId);
        if (handle != null) {
            // Parameter 1 is resolved relative to httpPath into the logical path that is
            // unsubscribed.
            Path logicalPath = parseContainer(httpPath, (String)request.getParameter(1));
            handle.unsubscribe(logicalPath);
        }
        return new XmlRpcResponseImpl();
    }

    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.UNSUBSCRIBE;
    }
}

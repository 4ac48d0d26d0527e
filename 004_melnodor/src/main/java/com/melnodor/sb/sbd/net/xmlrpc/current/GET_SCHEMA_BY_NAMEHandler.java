/*
 * Returns a named schema's XML definition, in reply to the GET_SCHEMA_BY_NAME XML-RPC command. The
 * name from the request is first qualified against the container in the request path. The node is
 * then asked with both that path's first component and the full path string, and the resulting XML
 * becomes the response.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

public class GET_SCHEMA_BY_NAMEHandler extends BaseXmlRpcHandler {

    public GET_SCHEMA_BY_NAMEHandler(StreamBaseServer server) {
        super(server);
    }


    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId, XmlRpcRequestProcessor.XmlRpcRequest request,
                                  String[] basicAuth) throws StreamBaseException {
        expectParameters(request, 1);
        // parseContainer combines the request path with the given schema name into one full path.
        Path propsPath = parseContainer(path, (String) request.getParameter(0));
        // The first path component is passed separately as the container argument, while the whole
        // path string names the schema.
        String schemaXML =  server.getNode().getSchemaAsXML(propsPath.getFirstComponent(),
                                                       propsPath.toString());
        return new XmlRpcManager.XmlRpcResponseImpl(schemaXML);
    }


    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.GET_SCHEMA_BY_NAME;
    }
}

/*
 * Returns a schema's XML definition given the schema's hash bytes, in reply to the
 * GET_SCHEMA_BY_HASH XML-RPC command. The single binary parameter is wrapped in a ByteString and
 * its bytes are passed to the node, whose XML string becomes the response. There is no JMX entry
 * point.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

public class GET_SCHEMA_BY_HASHHandler extends BaseXmlRpcHandler {


    public GET_SCHEMA_BY_HASHHandler(StreamBaseServer server) {
        super(server);
    }


    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId, XmlRpcRequestProcessor.XmlRpcRequest request,
                                  String[] basicAuth) throws StreamBaseException {
        expectParameters(request, 1);
        // Parameter 0 must arrive as a byte array, since it is cast to byte[] before wrapping.
        ByteString hash = new ByteString((byte[]) request.getParameter(0));
        // The request path plays no part; the hash alone selects the schema.
        String schemaXML = server.getNode().getSchemaByHashAsXML(hash.getBytes());
        return new XmlRpcManager.XmlRpcResponseImpl(schemaXML);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.GET_SCHEMA_BY_HASH;
    }
}

/*
 * Wraps another handler and, before delegating, replaces the request parameter at index fieldNum,
 * which must be a String, with its bytes. The wrapped handler thus receives binary where the
 * client sent text. The request's parameter list is changed in place, and getMethod reports the
 * wrapped handler's command.
 */
package com.melnodor.sb.sbd.net.xmlrpc.mutators;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.xmlrpc.XmlRpcManager.XmlRpcHandler;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor.XmlRpcRequest;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor.XmlRpcResponse;

public class ConvertString2BinaryMutatorAdminHandler extends BaseXmlRpcHandler {
    private final XmlRpcHandler baseHandler;
    /**
     * Index in the request parameter list of the value to convert.
     */
    private final int fieldNum;

    public ConvertString2BinaryMutatorAdminHandler(StreamBaseServer server, XmlRpcHandler baseHandler, int fieldNum) {
        super(server);
        this.baseHandler = baseHandler;
        this.fieldNum = fieldNum;
    }

    public XmlRpcCommands getMethod() {
        return baseHandler.getMethod();
    }

    public XmlRpcResponse process(String httpPath, String connectionId, XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        String application = (String)request.getParams().get(fieldNum);
        // getBytes() with no argument uses the platform default charset, so non-ASCII text can
        // encode differently under different JVM settings.
        request.getParams().set(fieldNum, application.getBytes());
        return baseHandler.process(httpPath, connectionId, request, basicAuth);
    }

}

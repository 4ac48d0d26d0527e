/*
 * Sets a runtime parameter on the node to a string value, through XML-RPC or JMX. Neither path
 * resolves the operator or container name against a request path. The raw strings go straight to
 * setRuntimeParam.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

/**
 * SET_RUNTIME_PARAM - set a runtime param value
 */
public class SET_RUNTIME_PARAMHandler extends BaseXmlRpcHandler implements XmlRpcManager.JMXHandler<Object, String[]> {

    public SET_RUNTIME_PARAMHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod () {
        return XmlRpcCommands.SET_RUNTIME_PARAM;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process (String path, String connectionId, XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        expectParameters(request, 3);
        // The parameter order is name, value, then operator name, and the request path argument is
        // not used here.
        String paramName = (String) request.getParameter(0);
        String paramValue = (String) request.getParameter(1);
        String operatorName = (String) request.getParameter(2);
        server.getNode().setRuntimeParam(paramName, paramValue, operatorName);
        return new XmlRpcManager.XmlRpcResponseImpl();
    }

    @Override
    public Object processJMX(String[] args) throws StreamBaseException {
        // JMX takes exactly three strings in the same order as XML-RPC: param, value, container.
        // Any other count fails, with all arguments listed comma-joined.
        if (args.length != 3) {
            throw new StreamBaseException(Msg.format("{0} requires 3 parameters - param value container: {1}", XmlRpcCommands.SET_RUNTIME_PARAM, Util.join(",", args)));
        }

        server.getNode().setRuntimeParam(args[0], args[1], args[2]);

        return null;
    }
}

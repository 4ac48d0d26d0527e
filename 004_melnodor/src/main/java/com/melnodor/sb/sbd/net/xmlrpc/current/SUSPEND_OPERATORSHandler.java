/*
 * Suspends named operators on the server node, reached either through an XML-RPC request or
 * through JMX. The XML-RPC path turns the request into a list of operator names. The single-string
 * JMX entry resolves one name against the base path and forwards it as a one-element array to the
 * array entry, which rejects an empty array before suspending. Every path passes false as the
 * second argument to suspendOperators and returns an empty result.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.xmlrpc.XmlRpcManager.JMXHandler;
import com.melnodor.sb.xmlrpc.XmlRpcManager.XmlRpcResponseImpl;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor.XmlRpcRequest;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor.XmlRpcResponse;

import java.util.List;

public class SUSPEND_OPERATORSHandler extends BaseXmlRpcHandler implements JMXHandler<Object, String[]> {

    public SUSPEND_OPERATORSHandler(StreamBaseServer server) {
        super(server);
    }

    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.SUSPEND_OPERATORS;
    }

    public XmlRpcResponse process(String httpPath, String connectionId, XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        List<String> operatorNames = getOperatorNames(httpPath, request);
        // The list is copied into an array of the same size because suspendOperators takes a
        // String array.
        server.getNode().suspendOperators(operatorNames.toArray(new String[operatorNames.size()]), false);
        return new XmlRpcResponseImpl();
    }

    public Object processJMX(String containerOperator) throws StreamBaseException {
        // parseContainer resolves the given name against getHTTPPath(""), and the resulting Path
        // is turned back into a string.
        String[] arg = {parseContainer(getHTTPPath(""), containerOperator).toString()};
        return processJMX(arg);
    }

    public Object processJMX(String[] containerOperator) throws StreamBaseException {
        if (containerOperator.length == 0) { throw new StreamBaseException(Msg.format("{0} requires a parameter.", XmlRpcCommands.SUSPEND_OPERATORS)); }
        server.getNode().suspendOperators(containerOperator, false);
        return null;
    }
}

/*
 * Returns all properties of one operator as a string array. The XML-RPC path qualifies the
 * operator name with the container taken from the request path. The JMX path takes the container
 * and operator as separate array elements and turns the container into the same path form before
 * qualifying. Both paths end in the node's getOperatorProperties with the same false flag.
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

public class GET_OPERATOR_PROPERTIESHandler extends BaseXmlRpcHandler implements
        XmlRpcManager.JMXHandler<String[], String[]> {


    public GET_OPERATOR_PROPERTIESHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.GET_OPERATOR_PROPERTIES;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId, XmlRpcRequestProcessor.XmlRpcRequest request,
                                  String[] basicAuth) throws StreamBaseException {
        expectParameters(request, 1);
        String operatorName = (String) request.getParameter(0);
        // The bare operator name becomes a full path string via parseContainer, so callers may
        // pass a name relative to the container addressed by the request path.
        operatorName = parseContainer(path, operatorName).toString();
        String[] results =  server.getNode().getOperatorProperties(operatorName, false);
        return new XmlRpcManager.XmlRpcResponseImpl(results);
    }

    @Override
    public String[] processJMX(String[] args) throws StreamBaseException {
        // Exactly two elements are required, index 0 the container and index 1 the operator; any
        // other count throws with the received arguments joined by commas.
        if (args.length != 2) {
            throw new StreamBaseException(Msg.format("{0} requires two parameters - container and operator name: {1}", XmlRpcCommands.GET_OPERATOR_PROPERTIES, Util.join(",", args)));
        }
        // getHTTPPath turns the container name into the path form that parseContainer expects as
        // its first argument.
        String path = parseContainer(getHTTPPath(args[0]), args[1]).toString();
        return server.getNode().getOperatorProperties(path, false);
    }

}

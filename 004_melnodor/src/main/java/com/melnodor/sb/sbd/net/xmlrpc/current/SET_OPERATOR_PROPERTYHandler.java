/*
 * Sets one property of an operator to a string value on the node, from XML-RPC or JMX. Both paths
 * qualify the operator name with parseContainer before calling setOperatorProperty with the flag
 * false. They differ only in where the container comes from.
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
 * SET_OPERATOR_PROPERTY - set a operator property value
 */
public class SET_OPERATOR_PROPERTYHandler extends BaseXmlRpcHandler implements XmlRpcManager.JMXHandler<Object, String[]> {

    public SET_OPERATOR_PROPERTYHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.SET_OPERATOR_PROPERTY;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId, XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        // The parameters are the operator name, the property name and the value, in that order.
        // The operator name is resolved against the request path, so a bare name is taken relative
        // to the container the request was addressed to.
        expectParameters(request, 3);
        String operatorName = (String) request.getParameter(0);
        operatorName = parseContainer(path, operatorName).toString();
        String propertyName = (String) request.getParameter(1);
        String value = (String) request.getParameter(2);
        server.getNode().setOperatorProperty(operatorName, propertyName, value, false);
        return new XmlRpcManager.XmlRpcResponseImpl();
    }

    @Override
    public Object processJMX(String[] args) throws StreamBaseException {
        // JMX needs exactly four strings: container, operator, property and value. The container
        // goes through getHTTPPath first, so parseContainer resolves the operator the same way as
        // for XML-RPC. On a wrong count, the message lists all arguments comma-joined, for example
        // "a,b" for two.
        if (args.length != 4) {
            throw new StreamBaseException(Msg.format("{0} requires four parameters - container, operator, property, value: {1}", XmlRpcCommands.SET_OPERATOR_PROPERTY, Util.join(",", args)));
        }
        String operatorName = parseContainer(getHTTPPath(args[0]), args[1]).toString();

        server.getNode().setOperatorProperty(operatorName, args[2], args[3], false);
        return null;
    }
}

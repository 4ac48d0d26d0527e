/*
 * Returns a single named property of one operator. Over XML-RPC the request supplies operator and
 * property names, and the operator is qualified by the request path's container. Over JMX a
 * three-element array supplies container, operator and property. Both paths resolve the operator
 * to a full path string before asking the node for the property with the flag set to false.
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

public class GET_OPERATOR_PROPERTYHandler extends BaseXmlRpcHandler implements
        XmlRpcManager.JMXHandler<String, String[]> {


    public GET_OPERATOR_PROPERTYHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.GET_OPERATOR_PROPERTY;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId, XmlRpcRequestProcessor.XmlRpcRequest request,
                                  String[] basicAuth) throws StreamBaseException {
        // Two parameters are expected, the operator name at index 0 and the property name at index
        // 1.
        expectParameters(request, 2);
        String operatorName = (String) request.getParameter(0);
        // The operator name is qualified against the request path before lookup; the property name
        // is used as given.
        operatorName = parseContainer(path, operatorName).toString();
        String propertyName = (String) request.getParameter(1);
        String result = server.getNode().getOperatorProperty(operatorName, propertyName, false);
        return new XmlRpcManager.XmlRpcResponseImpl(result);
    }

    @Override
    public String processJMX(String[] operatorName) throws StreamBaseException {
        // Exactly three elements are required: [0] container, [1] operator, [2] property. Any
        // other count throws with the values joined by commas, e.g. "c,op" with only two.
        if (operatorName.length != 3) {
            throw new StreamBaseException(Msg.format("{0} requires three parameters - container, operator, property name : {1}", XmlRpcCommands.GET_OPERATOR_PROPERTY, Util.join(",", operatorName)));
        }
        // The container is converted with getHTTPPath so it can stand in for the request path that
        // the XML-RPC route would have supplied.
        String path = parseContainer( getHTTPPath(operatorName[0]), operatorName[1]).toString();
        return server.getNode().getOperatorProperty(path, operatorName[2], false);
    }

}

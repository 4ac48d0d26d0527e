/*
 * Shuts down operators on the server's node, on request over XML-RPC or JMX. The XML-RPC path
 * gathers names from the request with getOperatorNames, and the JMX paths take them directly. All
 * paths call the node's shutdownOperators with the flag false and return an empty response or
 * null.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

import java.util.List;

/** SHUTDOWN_OPERATORS - shutdown the given operators. */
public class SHUTDOWN_OPERATORSHandler extends BaseXmlRpcHandler implements XmlRpcManager.JMXHandler<Object, String[]> {

    public SHUTDOWN_OPERATORSHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.SHUTDOWN_OPERATORS;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId, XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        List<String> operatorNames = getOperatorNames(path, request);
        server.getNode().shutdownOperators(operatorNames.toArray(new String[operatorNames.size()]), false);
        return new XmlRpcManager.XmlRpcResponseImpl();
    }


    /**
     * Wraps one name in a one-element array, resolved with parseContainer against this handler's
     * path for an empty container, and delegates to the array overload.
     */
    public Object processJMX(String containerOperator) throws StreamBaseException {
        String[] arg = {parseContainer(getHTTPPath(""), containerOperator).toString()};
        return processJMX(arg);
    }

    @Override
    public Object processJMX(String[] containerOperator) throws StreamBaseException {
        // An empty array is rejected, so shutdownOperators is reached from JMX only with at least
        // one name.
        if (containerOperator.length == 0) {
            throw new StreamBaseException(Msg.format("{0} requires an operator path.", new Object[] {XmlRpcCommands.SHUTDOWN_OPERATORS}));
        }
        server.getNode().shutdownOperators(containerOperator, false);

        return null;
    }
}

/*
 * Resumes operators on the server's node, on request over XML-RPC or JMX. The XML-RPC path gathers
 * operator names from the request with getOperatorNames. The JMX paths take the names directly.
 * Every path ends in the node's resumeOperators call with the flag false, returning an empty
 * response for XML-RPC and null for JMX.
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

/** RESUME_OPERATORS - resume the given operators. */
public class RESUME_OPERATORSHandler extends BaseXmlRpcHandler implements XmlRpcManager.JMXHandler<Object, String[]> {

    public RESUME_OPERATORSHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.RESUME_OPERATORS;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId, XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        List<String> operatorNames = getOperatorNames(path, request);
        server.getNode().resumeOperators(operatorNames.toArray(new String[operatorNames.size()]), false);
        return new XmlRpcManager.XmlRpcResponseImpl();
    }


    /**
     * Wraps one container-qualified operator name in a one-element array, resolved with
     * parseContainer against the path built for an empty container, then hands it to the array
     * overload.
     */
    public Object processJMX(String containerOperator) throws StreamBaseException {
        String[] arg = {parseContainer(RESTART_OPERATORSHandler.getHTTPPath(""), containerOperator).toString()};
        return processJMX(arg);
    }

    @Override
    public Object processJMX(String[] containerOperator) throws StreamBaseException {
        // An empty array is rejected here, so resumeOperators is reached from JMX only with at
        // least one name.
        if (containerOperator.length == 0) {
            throw new StreamBaseException(Msg.format("{0} requires a operator path", new Object[] {XmlRpcCommands.RESUME_OPERATORS}));
        }
        server.getNode().resumeOperators(containerOperator, false);
        return null;
    }
}

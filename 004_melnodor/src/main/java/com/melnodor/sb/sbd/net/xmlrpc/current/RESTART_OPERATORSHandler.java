/*
 * Restarts one or more operators on the node, always passing false as the second argument of
 * restartOperators. XML-RPC requests get their operator list from getOperatorNames. The
 * single-string JMX form resolves its argument with parseContainer and then delegates to the array
 * form, which rejects an empty array.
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

@SuppressWarnings({"rawtypes"})
public class RESTART_OPERATORSHandler extends BaseXmlRpcHandler implements XmlRpcManager.JMXHandler<Object,String[]> {

    public RESTART_OPERATORSHandler(StreamBaseServer server) {
        super(server);
    }

    public XmlRpcCommands getMethod() { return XmlRpcCommands.RESTART_OPERATORS; }

    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
                                                   XmlRpcRequestProcessor.XmlRpcRequest request, String [] basicAuth)
        throws StreamBaseException
    {
        List<String> operatorNames = getOperatorNames(path, request);

        server.getNode().restartOperators(operatorNames.toArray(new String[operatorNames.size()]), false);
        return new XmlRpcManager.XmlRpcResponseImpl();
    }

    // The string is resolved through parseContainer against getHTTPPath(""), and the resulting
    // Path's toString() becomes the one element of the array.
    public Object processJMX(String containerOperator) throws StreamBaseException {
        String[] arg = new String[] { parseContainer(getHTTPPath(""),containerOperator).toString() };
        return processJMX(arg);
    }

    public Object processJMX( String [] containerOperator ) throws StreamBaseException {
        // An empty array is rejected before the node is called.
        if( containerOperator.length == 0 )
            throw new StreamBaseException( Msg.format( "{0} requires an operator path", XmlRpcCommands.RESTART_OPERATORS ) );
        server.getNode().restartOperators( containerOperator, false );
        return null;
    }
}

/*
 * Typechecks an application taken from the first request parameter, using options parsed from the
 * second, and returns the node's result fragments joined inside one network element. The handler
 * overrides processInAThread to return true.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.xmlrpc.XmlRpcManager.XmlRpcResponseImpl;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor.XmlRpcRequest;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor.XmlRpcResponse;

public class TYPECHECKHandler extends BaseXmlRpcHandler {
    public TYPECHECKHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public boolean processInAThread() {
        return true;
    }

    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.TYPECHECK;
    }

    public XmlRpcResponse process(String httpPath, String connectionId, XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
       // Checks for two parameters before the casts below index them.
       expectParameters(request, 2);
       // The application name given to typecheck is always "RPCRequestedApp"; parameter 0 is cast
       // to String, while parameter 1 goes through toString before option parsing.
       String [] results = server.getNode().typecheck((String)request.getParameter(0), "RPCRequestedApp", SBARGenerator.parseTypecheckOptions(request.getParameter(1).toString()));
       StringBuilder builder = new StringBuilder();
       builder.append("<network>");
       // Fragments are appended in order with no separator, so results {"<a/>","<b/>"} give
       // "<network><a/><b/></network>".
       for (String r : results) {
           builder.append(r);
       }
       builder.append("</network>");
       return new XmlRpcResponseImpl(builder.toString());
    }
}

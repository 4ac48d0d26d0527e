/*
 * Decorates the status handler by putting Boolean.FALSE in front of its successful result array,
 * so each original element moves up one index. An error response from the wrapped handler is
 * returned unchanged, and a failure to read or replace the result is raised as a
 * ProtocolConversionException naming the command.
 */
package com.melnodor.sb.sbd.net.xmlrpc.mutators;

import com.melnodor.org.apache.xmlrpc.XmlRpcException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.proxy.ProtocolConversionException;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

public class STATUS_MutatorUserHandler extends BaseXmlRpcHandler {
    private final XmlRpcManager.XmlRpcHandler baseHandler;

    public STATUS_MutatorUserHandler(StreamBaseServer server,
            XmlRpcManager.XmlRpcHandler baseHandler){
        super(server);
        this.baseHandler = baseHandler;
    }

    @Override
    public XmlRpcCommands getMethod() {
        return baseHandler.getMethod();
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth)
    throws StreamBaseException {

        XmlRpcResponseProcessor.XmlRpcResponse baseResponse = baseHandler.process(path, connectionId,
                request, basicAuth);

        // Failed base calls keep their original error and are not shifted.
        if (baseResponse.getErrorCode() != 0 ||
                !Util.isEmpty(baseResponse.getErrorMessage())) {
            return baseResponse;
        }

        try {
            Object[] oldResponse = (Object[]) baseResponse.getResult();
            // For example, a result {a, b} becomes {FALSE, a, b}, and an empty result becomes
            // {FALSE}.
            Object[] newResponse = new Object[oldResponse.length+1];
            newResponse[0] = Boolean.FALSE;
            System.arraycopy(oldResponse, 0, newResponse, 1, oldResponse.length);
            // The widened array replaces the result on the base response, which is returned as is.
            baseResponse.setResult(newResponse);
        }
        catch (XmlRpcException e) {
            throw new ProtocolConversionException(Msg.format(
                    "Unable to convert request method {0}", getMethod()), e);
        }
        return baseResponse;
    }
}

/*
 * Decorates the list-connections handler by reshaping its successful result. The base handler's
 * single string result is converted by XmlRpcAdmin.processListConnections into a String array.
 * That array replaces the result on the same response object. Error responses are returned as they
 * came, and conversion failures are raised as a ProtocolConversionException naming the command.
 */
package com.melnodor.sb.sbd.net.xmlrpc.mutators;

import com.melnodor.org.apache.xmlrpc.XmlRpcException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.XmlRpcAdmin;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.proxy.ProtocolConversionException;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

public class LIST_CONNECTIONS_MutatorAdminHandler extends BaseXmlRpcHandler {
    private final XmlRpcManager.XmlRpcHandler baseHandler;

    public LIST_CONNECTIONS_MutatorAdminHandler(StreamBaseServer server,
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

        // A base call that reports an error code or message is passed back untouched, with no
        // attempt to convert it.
        if (baseResponse.getErrorCode() != 0 ||
                !Util.isEmpty(baseResponse.getErrorMessage())) {
            return baseResponse;
        }

        try {
            Object[] oldResponse = (Object[]) baseResponse.getResult();
            // Exactly one result element is required; for example, a two-element result fails with
            // a message that reports 2.
            if (oldResponse.length != 1) {
                throw new ProtocolConversionException(Msg.format(
                        "Unable to convert request method {0}, expected 1 result got {1}",
                        getMethod(), oldResponse.length));
            }
            // The result is replaced on baseResponse itself, so the caller gets the base handler's
            // response object back with only its result changed.
            String[] newResponse = XmlRpcAdmin.processListConnections((String) oldResponse[0]);
            baseResponse.setResult(newResponse);
        }
        catch (XmlRpcException e) {
            throw new ProtocolConversionException(Msg.format(
                    "Unable to convert request method {0}", getMethod()), e);
        } catch (StreamBaseException e) {
            throw new ProtocolConversionException(Msg.format(
                    "Unable to convert request method {0}", getMethod()), e);
        }
        return baseResponse;
    }
}

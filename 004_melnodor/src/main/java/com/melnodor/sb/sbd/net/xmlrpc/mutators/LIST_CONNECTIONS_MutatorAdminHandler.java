/*
 * Converts a wrapped handler's successful single-string result into the String array produced by
 * XmlRpcAdmin.processListConnections, storing it back on the same response. Responses with a
 * nonzero error code or a non-empty message are returned untouched. XmlRpcException or
 * StreamBaseException raised while reading, converting or storing the result is rethrown as
 * ProtocolConversionException naming the method.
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
import com.melnodor.sb.xmlrpc.XmlRpcManager.XmlRpcHandler;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor.XmlRpcRequest;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor.XmlRpcResponse;

public class LIST_CONNECTIONS_MutatorAdminHandler extends BaseXmlRpcHandler {

    /**
     * The delegate whose command this handler reports and whose result it converts.
     */
    private final XmlRpcHandler baseHandler;

    public LIST_CONNECTIONS_MutatorAdminHandler(StreamBaseServer server, XmlRpcHandler baseHandler) {
        super(server);
        this.baseHandler = baseHandler;
    }

    public XmlRpcCommands getMethod() {
        return baseHandler.getMethod();
    }

    public XmlRpcResponse process(String httpPath, String connectionId, XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        XmlRpcResponse baseResponse = baseHandler.process(httpPath, connectionId, request, basicAuth);
        // Success means error code 0 and an empty error message; only then is the result read.
        if (baseResponse.getErrorCode() == 0 && Util.isEmpty(baseResponse.getErrorMessage())) {
            try {
                Object[] oldResponse = (Object[]) baseResponse.getResult();
                // Any length but one, including an empty array, is refused; e.g. a two-element
                // result fails with "expected 1 result got 2".
                if (oldResponse.length != 1) {
                    throw new ProtocolConversionException(Msg.format(
                            "Unable to convert request method {0}, expected 1 result got {1}", getMethod(),
                            oldResponse.length));
                }
                String[] newResponse = XmlRpcAdmin.processListConnections((String)oldResponse[0]);
                // The base response object is changed and returned, not copied, so the caller gets
                // the delegate's instance.
                baseResponse.setResult(newResponse);
                return baseResponse;
            } catch (XmlRpcException e) {
                throw new ProtocolConversionException(Msg.format("Unable to convert request method {0}",getMethod()), e);
            } catch (StreamBaseException e) {
                throw new ProtocolConversionException(Msg.format("Unable to convert request method {0}",getMethod()), e);
            }
        } else {
            return baseResponse;
        }
    }
}

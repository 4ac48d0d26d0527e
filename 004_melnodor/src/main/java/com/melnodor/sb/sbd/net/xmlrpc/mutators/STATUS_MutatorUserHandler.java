/*
 * Wraps another handler and, when its response succeeds, shifts the result array right by one and
 * puts Boolean false at index 0, storing the longer array back on the same response object.
 * Responses with a nonzero error code or a non-empty message pass through unchanged.
 * XmlRpcException while reading or setting the result becomes ProtocolConversionException naming
 * the method.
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
import com.melnodor.sb.xmlrpc.XmlRpcManager.XmlRpcHandler;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor.XmlRpcRequest;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor.XmlRpcResponse;

public class STATUS_MutatorUserHandler extends BaseXmlRpcHandler {

    /**
     * The delegate whose command is reported and whose result gets the extra leading element.
     */
    private final XmlRpcHandler baseHandler;

    public STATUS_MutatorUserHandler(StreamBaseServer server, XmlRpcHandler baseHandler) {
        super(server);
        this.baseHandler = baseHandler;
    }

    public XmlRpcCommands getMethod() {
        return baseHandler.getMethod();
    }

    public XmlRpcResponse process(String httpPath, String connectionId, XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        XmlRpcResponse baseResponse = baseHandler.process(httpPath, connectionId, request, basicAuth);
        // Only a response with error code 0 and an empty error message is altered.
        if (baseResponse.getErrorCode() == 0 && Util.isEmpty(baseResponse.getErrorMessage())) {
            try {
                // prepend a false flag ahead of the original result fields
                boolean flag = false;

                Object[] oldResponse = (Object[]) baseResponse.getResult();
                // The new array is one longer; e.g. a result {a, b, c} becomes {false, a, b, c},
                // and an empty result becomes {false}.
                Object[] newResponse = new Object[oldResponse.length + 1];
                newResponse[0] = Boolean.valueOf(flag);
                System.arraycopy(oldResponse, 0, newResponse, 1, oldResponse.length);
                // The same response object is updated and returned, so no new response is built.
                baseResponse.setResult(newResponse);
                return baseResponse;
            } catch (XmlRpcException e) {
                throw new ProtocolConversionException(Msg.format("Unable to convert request method {0}",getMethod()), e);
            }
        } else {
            return baseResponse;
        }
    }

}

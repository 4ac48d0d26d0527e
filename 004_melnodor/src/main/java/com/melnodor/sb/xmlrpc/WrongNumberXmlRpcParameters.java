/*
 * Builds the failure message for an XML-RPC request whose parameter count is outside what its
 * command accepts. The message names the method, the accepted count or range, and the count the
 * request carried.
 */
package com.melnodor.sb.xmlrpc;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;

/**
 * An XML-RPC request carries more or fewer parameters than its command takes.
 */
public class WrongNumberXmlRpcParameters extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public WrongNumberXmlRpcParameters(XmlRpcRequestProcessor.XmlRpcRequest request, int expected) {
        super(Msg.format("{0}: expected {1} parameters, got {2}",
                request.getMethodName(), expected, request.getParameterCount()));
    }

    public WrongNumberXmlRpcParameters(XmlRpcRequestProcessor.XmlRpcRequest request, int min, int max) {
        // Integer.MAX_VALUE as max means there is no upper bound. For example, min 2 with a
        // one-parameter request gives "expected at least 2 parameters, got 1".
        super(max == Integer.MAX_VALUE
                ? Msg.format("{0}: expected at least {1} parameters, got {2}",
                        request.getMethodName(), min, request.getParameterCount())
                : Msg.format("{0}: expected {1} to {2} parameters, got {3}",
                        request.getMethodName(), min, max, request.getParameterCount()));
    }
}

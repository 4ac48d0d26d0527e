package com.melnodor.sb.xmlrpc;

import com.melnodor.org.apache.xmlrpc.XmlRpcException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.AuthService;
import com.melnodor.sb.sbd.AuthServiceProvider;
import com.melnodor.sb.util.Msg;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.xml.sax.InputSource;

/**
 * Dispatches XML-RPC requests to the handler registered for each command. A request is parsed,
 * its caller is checked against the server's authentication service, and the handler's result or
 * failure is written back as a methodResponse document. Failures go to the client as faults
 * whose string is the XML form of a StreamBaseException, which the client rebuilds.
 */
public class XmlRpcManager {

    /** Runs one XML-RPC command. */
    public interface XmlRpcHandler {
        XmlRpcCommands getMethod();

        /**
         * @param path the request path, /XMLRPC/&lt;container&gt;
         * @param connectionId the caller's connection id in hex, or "" if it sent none
         * @param basicAuth user and password from the request, or null
         */
        XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
                XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException;

        /** @return true if the command runs on a thread of its own rather than the network thread */
        boolean processInAThread();
    }

    /** The same command offered to JMX callers, taking {@code A} and returning {@code R}. */
    public interface JMXHandler<R, A> {
        R processJMX(A request) throws StreamBaseException;
    }

    /** A response holding a result array, or an error code and message. */
    public static class XmlRpcResponseImpl implements XmlRpcResponseProcessor.XmlRpcResponse {
        private Object[] result;
        private final int errorCode;
        private final String errorMessage;

        /** An empty result. */
        public XmlRpcResponseImpl() {
            this(new Object[0]);
        }

        /**
         * @param result an array or collection becomes the result array; any other value becomes
         *        the single element of the result
         */
        public XmlRpcResponseImpl(Object result) {
            this.result = toArray(result);
            this.errorCode = 0;
            this.errorMessage = null;
        }

        /** A failure; the client receives the exception in its XML form. */
        public XmlRpcResponseImpl(int errorCode, StreamBaseException error) {
            this.result = new Object[0];
            this.errorCode = errorCode;
            this.errorMessage = error.toXml();
        }

        @Override
        public int getErrorCode() {
            return errorCode;
        }

        @Override
        public String getErrorMessage() {
            return errorMessage;
        }

        @Override
        public Object getResult() {
            return result;
        }

        @Override
        public void setResult(Object result) {
            this.result = toArray(result);
        }

        private static Object[] toArray(Object result) {
            if (result == null) {
                return new Object[0];
            } else if (result instanceof Object[]) {
                return (Object[]) result;
            } else if (result instanceof Collection) {
                return ((Collection<?>) result).toArray();
            }
            return new Object[] { result };
        }
    }

    /** Fault code sent for every failed command. */
    public static final int ERROR_CODE = 1;

    private final Map<XmlRpcCommands, XmlRpcHandler> handlers = new EnumMap<XmlRpcCommands, XmlRpcHandler>(XmlRpcCommands.class);
    private final AuthServiceProvider authProvider;

    public XmlRpcManager(AuthServiceProvider authProvider) {
        this.authProvider = authProvider;
    }

    /** Registers a handler under its command, replacing any earlier one. */
    public synchronized void addHandler(XmlRpcHandler handler) {
        handlers.put(handler.getMethod(), handler);
    }

    public synchronized XmlRpcHandler getHandler(XmlRpcCommands command) {
        return handlers.get(command);
    }

    /**
     * @throws StreamBaseException if no handler serves the command over JMX
     */
    @SuppressWarnings("unchecked")
    public <R, A> JMXHandler<R, A> getJMXHandler(XmlRpcCommands command) throws StreamBaseException {
        XmlRpcHandler handler = getHandler(command);
        if (!(handler instanceof JMXHandler)) {
            throw new StreamBaseException(Msg.format("No JMX handler for command {0}", command.getMethodName()));
        }
        return (JMXHandler<R, A>) handler;
    }

    /**
     * Runs one XML-RPC request.
     *
     * @return the method name (empty if the request could not be read), the fault code (0 on
     *         success) and the methodResponse document
     */
    public String[] process(InetAddress remoteAddress, String path, String connectionId, InputSource body,
                            String[] basicAuth) throws XmlRpcException {
        String methodName = "";
        XmlRpcResponseProcessor.XmlRpcResponse response;
        try {
            XmlRpcRequestProcessor.XmlRpcRequest request = XmlRpcRequestProcessor.parse(body);
            methodName = request.getMethodName();
            response = process(remoteAddress, path, connectionId, request, basicAuth);
        } catch (XmlRpcException e) {
            Msg.debug(e);
            response = new XmlRpcResponseImpl(ERROR_CODE, new StreamBaseException(e.getMessage(), e));
        }
        return new String[] { methodName, String.valueOf(response.getErrorCode()), XmlRpcResponseProcessor.toXml(response) };
    }

    private XmlRpcResponseProcessor.XmlRpcResponse process(InetAddress remoteAddress, final String path,
            final String connectionId, final XmlRpcRequestProcessor.XmlRpcRequest request, final String[] basicAuth) {
        try {
            XmlRpcCommands command = XmlRpcCommands.forMethodName(request.getMethodName());
            final XmlRpcHandler handler = command == null ? null : getHandler(command);
            if (handler == null) {
                throw new StreamBaseException(Msg.format("Unknown XML-RPC method: {0}", request.getMethodName()));
            }
            checkPermission(remoteAddress, command, request, basicAuth);
            if (!handler.processInAThread()) {
                return handler.process(path, connectionId, request, basicAuth);
            }
            FutureTask<XmlRpcResponseProcessor.XmlRpcResponse> task =
                new FutureTask<XmlRpcResponseProcessor.XmlRpcResponse>(new Callable<XmlRpcResponseProcessor.XmlRpcResponse>() {
                    @Override
                    public XmlRpcResponseProcessor.XmlRpcResponse call() throws StreamBaseException {
                        return handler.process(path, connectionId, request, basicAuth);
                    }
                });
            new Thread(task, "XMLRPC " + request.getMethodName()).start();
            try {
                return task.get();
            } catch (ExecutionException e) {
                throw e.getCause();
            }
        } catch (Throwable t) {
            StreamBaseException e = t instanceof StreamBaseException ? (StreamBaseException) t : new StreamBaseException(t);
            Msg.debug(e);
            return new XmlRpcResponseImpl(ERROR_CODE, e);
        }
    }

    private void checkPermission(InetAddress remoteAddress, XmlRpcCommands command,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws AuthenticationException {
        AuthService auth = authProvider.getAuthService();
        List<String> params = new ArrayList<String>();
        for (Object p : request.getParams()) {
            if (p instanceof String) {
                params.add((String) p);
            }
        }
        String user = basicAuth == null ? null : basicAuth[0];
        String password = basicAuth == null ? null : basicAuth[1];
        if (!auth.hasPermission(remoteAddress, user, password, command, params)) {
            throw new AuthenticationException(command, user);
        }
    }

    /** @return a methodResponse document holding a fault with the message and code */
    public static String createFaultString(String message, int code) throws XmlRpcException {
        return XmlRpcResponseProcessor.fault(code, message);
    }
}

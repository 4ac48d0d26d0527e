/*
 * Subscribes a client connection to a stream and replies with the XML properties of what it will
 * receive. The request is first checked against a known dequeue connection. A dequeue handle for
 * that connection is then found or created, the predicate and capture transform strategy are
 * normalized, and the subscription is registered on the handle. The reply describes the stream
 * under the logical path the client asked for, so a subscription may carry a different name from
 * the stream it reads.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.sbd.ConnectionHandle;
import com.melnodor.sb.sbd.DequeueHandle;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

public class SUBSCRIBEHandler extends BaseXmlRpcHandler {

    public SUBSCRIBEHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId, XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        // The parameters are the stream path, the logical path, the predicate, and optionally a
        // capture transform strategy name. Both paths are resolved against the request path.
        expectParameters(request, 3, 4);//optional 4th parameter is the capture transform strategy
        Path streamPath = parseContainer(path, (String) request.getParameter(0));
        Path logicalPath = parseContainer(path, (String) request.getParameter(1));
        ByteString connId = new ByteString(connectionId);

        // Runs before the handle lookup, so no dequeue handle is created for a connection that
        // fails the check.
        checkConnectionExists(connId, streamPath, basicAuth);

        // An existing handle for this connection ID is reused, and a new one is created only when
        // the node returns null.
        DequeueHandle handle = server.getNode().getDequeueHandle(connId);
        if (handle == null) {
            handle = server.getNode().newDequeueHandle(connId, true);
        }
        String predicate = (String) request.getParameter(2);
        // Null, empty and "true" predicates are all treated alike and passed on as null.
        if ((predicate == null) || (predicate.length() == 0) || predicate.equals("true")) {
            predicate = null;
        }

        CaptureTransformStrategy cts;
        // Without a fourth parameter the strategy is FLATTEN. Otherwise the given name is
        // converted with Util.extractEnum.
        if (request.getParameterCount() == 4) {
            cts = Util.extractEnum(CaptureTransformStrategy.class, (String) request.getParameter(3));
        } else {
            cts = CaptureTransformStrategy.FLATTEN;
        }
        // The strategy is checked by disallowRaw before subscribe, so a rejected strategy leaves
        // no subscription behind.
        disallowRaw(cts);
        handle.subscribe(streamPath, logicalPath, predicate, cts);
        StreamInfo streamInfo = server.getNode().getContainerManager().getStreamInfo(streamPath, cts);
        final String xmlString;
        // When both paths match, the stream's own properties XML is returned. Otherwise a
        // StreamProperties is built from the logical path with the stream's schema, direction
        // flags and strategy, then serialized.
        if (streamPath.equals(logicalPath)) {
            xmlString = streamInfo.getStreamPropertiesXmlText();
        } else {
            StreamProperties props = new StreamProperties(logicalPath,
                                                          streamInfo.getProps().getSchema(),
                                                          streamInfo.isInputStream(),
                                                          streamInfo.isOutputStream(),
                                                          cts);
            xmlString = Xml.serialize(props.as_xml(), true);
        }
        return new XmlRpcManager.XmlRpcResponseImpl(xmlString);
    }

    /**
     * Confirms the connection with the server, then requires a ConnectionHandle for it, looked up
     * with the caller's basic-auth values. A null handle becomes an exception naming the stream,
     * connection ID and node.
     */
    private void checkConnectionExists(ByteString connId, Path streamPath, String[] subject) throws StreamBaseException {
        server.checkDequeueConnection(connId);

        ConnectionHandle connHandle = server.getNode().getConnectionHandle(connId, subject);
        if (connHandle == null) {
            throw new StreamBaseException(Msg.format(
                    "Subscribe request: {0} for unknown connection ID {1} on: {2}", streamPath,
                    connId, server.getNode().getEnv().getNodeName()));
        }
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.SUBSCRIBE;
    }
}

package com.melnodor.sb.sbd.net;

import com.melnodor.org.apache.xmlrpc.XmlRpcException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.client.packet.Protocol;
import com.melnodor.sb.sbd.ConnectionHandle;
import com.melnodor.sb.sbd.ConnectionHandleImpl;
import com.melnodor.sb.sbd.DequeueBufferTooSmallException;
import com.melnodor.sb.sbd.DequeueContext;
import com.melnodor.sb.sbd.DequeueHandle;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.handlers.Base_TupleNetHandler;
import com.melnodor.sb.sbd.net.handlers.Base_XSBHelloNetHandler;
import com.melnodor.sb.sbd.net.handlers.Current_SBXMLRPCNetHandler;
import com.melnodor.sb.sbd.net.handlers.Current_XSBHelloNetHandler;
import com.melnodor.sb.sbd.net.handlers.Roxbury_XSBHelloNetHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.*;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Status;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.xmlrpc.XmlRpcManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

/**
 * The server's client port. Each connection starts with an HTTP request: "X-SB /&lt;container&gt;"
 * opens a tuple connection, and "POST /XMLRPC/&lt;container&gt;" runs one XML-RPC command.
 * <p>
 * The protocol family is picked from the client's "protocol" header. Clients of this release
 * (Protocol.PROTOCOL_VERSION) frame packets with a 32-bit type and are served by the Roxbury
 * handlers; any other protocol goes to the Current handlers, whose version check refuses it.
 */
public class StreamBaseHTTPServer extends HTTPServer {
    private static final Logger logger = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    /** Initial size of a tuple connection's dequeue buffer; it grows when a batch does not fit. */
    private static final int DEQUEUE_BUFFER_SIZE = 64 * 1024;
    /** Milliseconds between checks for the end of a connection's handshake. */
    private static final long HANDSHAKE_POLL_MS = 10;

    private final StreamBaseServer server;
    private final XmlRpcManager rpcManager;
    private final int maxPersistentConnections;
    private final boolean quiet;
    /** Tuple connections by connection id. */
    private final Map<ByteString, SBHTTPConnection> tupleConnections = new ConcurrentHashMap<ByteString, SBHTTPConnection>();

    /**
     * A client connection. After the X-SB hello it carries tuples both ways: enqueued packets are
     * read by the tuple handler, and subscribed tuples are written by a dequeue thread.
     */
    public class SBHTTPConnection extends HTTPConnection {
        private volatile ByteString connectionId = ConnectionHandleImpl.newConnectionId();
        private int clientType;
        private int protocolVersion;
        private String[] basicAuth;
        private ConnectionHandle connectionHandle;
        private Thread dequeueThread;
        /** Guards dequeueThread; the connection's own monitor is held while it waits for data. */
        private final Object dequeueLock = new Object();

        protected SBHTTPConnection(SelectionKey acceptorKey) throws IOException {
            super(acceptorKey);
        }

        public ByteString getConnectionId() {
            return connectionId;
        }

        /** Takes the id the client sent in its hello, so a reconnecting client keeps its id. */
        public void updateConnectionId(ByteString connectionId) {
            this.connectionId = connectionId;
        }

        public int getClientType() {
            return clientType;
        }

        public void setClientType(int clientType) {
            this.clientType = clientType;
        }

        public int getProtocolVersion() {
            return protocolVersion;
        }

        public void setProtocolVersion(int protocolVersion) {
            this.protocolVersion = protocolVersion;
        }

        public void setBasicAuth(String[] basicAuth) {
            this.basicAuth = basicAuth;
        }

        /** Registers this connection under its id and gets the node's handle for it. */
        public void createConnectionHandle() throws StreamBaseException {
            tupleConnections.put(connectionId, this);
            server.getNode().getEnv().setConnectionIpAddr(connectionId, getRemoteAddress());
            connectionHandle = server.getNode().getConnectionHandle(connectionId, basicAuth);
        }

        public ConnectionHandle getConnectionHandle() {
            return connectionHandle;
        }

        /**
         * Starts writing subscribed tuples to this connection, once; the dequeue handle is created
         * if the connection has none yet.
         */
        void startDequeue() throws StreamBaseException {
            synchronized (dequeueLock) {
                startDequeueLocked();
            }
        }

        private void startDequeueLocked() throws StreamBaseException {
            if (dequeueThread != null) {
                return;
            }
            MessageHandler current = getCurrentHandler();
            if (!(current instanceof Base_TupleNetHandler) && !(current instanceof Base_XSBHelloNetHandler)) {
                throw new StreamBaseException(Msg.format("Connection {0} is not a tuple connection", connectionId));
            }
            DequeueHandle existing = server.getNode().getDequeueHandle(connectionId);
            final DequeueHandle handle = existing != null ? existing : server.getNode().newDequeueHandle(connectionId, true);
            dequeueThread = new Thread("Dequeue " + connectionId) {
                @Override
                public void run() {
                    dequeueLoop(handle);
                }
            };
            dequeueThread.setDaemon(true);
            dequeueThread.start();
        }

        /**
         * Writes subscribed tuples until the connection or its dequeue handle closes. A client may
         * subscribe as soon as it has the hello reply, so the loop first waits for the connection
         * to move on to its tuple handler.
         */
        private void dequeueLoop(DequeueHandle handle) {
            try {
                MessageHandler current;
                while (!((current = getCurrentHandler()) instanceof Base_TupleNetHandler)) {
                    if (isDone()) {
                        return;
                    }
                    Thread.sleep(HANDSHAKE_POLL_MS);
                }
                Base_TupleNetHandler tupleHandler = (Base_TupleNetHandler) current;
                DequeueContext ctxt = tupleHandler.newDequeueContext(DEQUEUE_BUFFER_SIZE);
                while (!isDone()) {
                    try {
                        DequeueHandle.DequeueResult result = handle.dequeue(ctxt);
                        if (result == DequeueHandle.DequeueResult.GOOD) {
                            tupleHandler.writePackedTuples(this, ctxt);
                        } else if (result == DequeueHandle.DequeueResult.CLOSED) {
                            break;
                        }
                    } catch (DequeueBufferTooSmallException e) {
                        ctxt = tupleHandler.newDequeueContext(e.getRequiredSize() + ctxt.getStartPosition());
                    }
                }
            } catch (Throwable t) {
                if (!isDone()) {
                    logger.warn("Dequeue to {}: {}", getRemoteAddress(), ErrorFormatter.format(t));
                    close(Status.error(t));
                }
            }
        }

        @Override
        public void close(Status status) {
            super.close(status);
            if (!tupleConnections.remove(connectionId, this)) {
                return;
            }
            server.getNode().getEnv().removeConnectionIpAddr(connectionId);
            if (connectionHandle != null) {
                connectionHandle.close(status);
            }
            try {
                DequeueHandle handle = server.getNode().getDequeueHandle(connectionId);
                if (handle != null) {
                    handle.close(status);
                }
            } catch (StreamBaseException e) {
                logger.debug("Closing dequeue handle of {}", connectionId, e);
            }
        }

        /** One line describing the connection, as listConnections reports it. */
        String describe() {
            StringBuilder sb = new StringBuilder();
            sb.append("connection-id=").append(connectionId);
            sb.append(" remote-address=").append(getRemoteAddress());
            sb.append(" protocol=").append(Protocol.idToName(protocolVersion));
            sb.append(" client-type=").append(clientType);
            ConnectionHandle ch = connectionHandle;
            if (ch != null) {
                sb.append(" tuples-enqueued=").append(ch.getTuplesEnqueued());
            }
            try {
                DequeueHandle dh = server.getNode().getDequeueHandle(connectionId);
                if (dh != null) {
                    sb.append(" tuples-dequeued=").append(dh.getTuplesDequeued());
                    sb.append(" subscriptions=").append(Util.join(",", dh.getSubscriptions()));
                }
            } catch (StreamBaseException e) {
                logger.debug("Describing {}", connectionId, e);
            }
            return sb.toString();
        }
    }

    public StreamBaseHTTPServer(StreamBaseServer server, InetSocketAddress serverAddress, ExecutorService executor,
                                final StateChangeListener listener, final int maxPersistentConnections,
                                boolean quiet) throws StreamBaseException {
        super(serverAddress, executor, listener);
        this.server = server;
        this.maxPersistentConnections = maxPersistentConnections;
        this.quiet = quiet;
        this.rpcManager = new XmlRpcManager(server);
        XmlRpcManager.XmlRpcHandler[] handlers = {
            new ADD_CONTAINERHandler(server), new ADD_DEPLOYHandler(server), new CHECK_LICENSEHandler(server),
            new CLEAR_EVAL_CACHEHandler(server), new DESCRIBEHandler(server), new DRAINHandler(server),
            new ENQUEUEHandler(server), new FAST_FORWARD_TIMEHandler(server), new GET_CONTAINER_TYPEHandler(server),
            new GET_DYNAMIC_VARIABLESHandler(server), new GET_EVAL_CACHE_CONTENTHandler(server),
            new GET_LEADERSHIP_STATUSHandler(server), new GET_MAPPER_CACHE_CONTENTHandler(server),
            new GET_NAMES_FOR_CONTAINERHandler(server), new GET_OPERATOR_PROPERTIESHandler(server),
            new GET_OPERATOR_PROPERTYHandler(server), new GET_SCHEMA_BY_HASHHandler(server),
            new GET_SCHEMA_BY_NAMEHandler(server), new GET_STREAM_PROPERTIESHandler(server),
            new GET_STREAM_PROPERTIES_BY_HASHHandler(server), new GET_TARGET_TIMEHandler(server),
            new INTERNAL_COMMANDHandler(server), new KILL_CONNECTIONSHandler(server),
            new LIST_CONNECTIONSHandler(server), new LIST_ENTITIESHandler(server),
            new MANAGE_JDBC_CONNECTIONSHandler(server), new MODIFY_APPLICATIONHandler(server),
            new MODIFY_CONTAINERHandler(server), new OPERATOR_STATUSHandler(server), new READ_TABLEHandler(server),
            new REMOVE_CONTAINERHandler(server), new RESTART_CONTAINERHandler(server),
            new RESTART_OPERATORSHandler(server), new RESUMEHandler(server), new RESUME_OPERATORSHandler(server),
            new SAVE_CONTAINERHandler(server),
            new SET_DYNAMIC_VARIABLEHandler(server), new SET_LEADERSHIP_STATUSHandler(server),
            new SET_OPERATOR_PROPERTYHandler(server), new SET_RUNTIME_PARAMHandler(server),
            new SHUTDOWNHandler(server, XmlRpcCommands.SHUTDOWN), new SHUTDOWN_OPERATORSHandler(server),
            new STATUSHandler(server), new SUBSCRIBEHandler(server), new SUSPENDHandler(server),
            new SUSPEND_OPERATORSHandler(server), new TYPECHECKHandler(server), new UNSUBSCRIBEHandler(server),
        };
        for (XmlRpcManager.XmlRpcHandler h : handlers) {
            rpcManager.addHandler(h);
        }
    }

    public StreamBaseServer getServer() {
        return server;
    }

    public XmlRpcManager getRpcManager() {
        return rpcManager;
    }

    @Override
    protected Connection newConnection(SelectionKey acceptorKey) throws IOException {
        SBHTTPConnection c = new SBHTTPConnection(acceptorKey);
        if (!quiet) {
            logger.debug("Connection from {}", c.getRemoteAddress());
        }
        return c;
    }

    @Override
    protected MessageHandler newProtocolHandler(HttpRequestMessage request, ChannelBuffer buf) throws StreamBaseException {
        final String method = request.getMethod();
        if ("X-SB".equals(method)) {
            if (maxPersistentConnections > 0 && tupleConnections.size() >= maxPersistentConnections) {
                throw new StreamBaseException(Msg.format("Refusing connection: maximum of {0} persistent connections reached",
                                                         maxPersistentConnections));
            }
            if (Protocol.PROTOCOL_VERSION_STRING.equals(request.getHeader("protocol"))) {
                return new Roxbury_XSBHelloNetHandler(this, request, buf, Protocol.PROTOCOL_VERSION);
            }
            return new Current_XSBHelloNetHandler(this, request, buf, Protocol.PROTOCOL_VERSION);
        }
        if ("POST".equals(method) && request.getPath() != null && request.getPath().startsWith("/XMLRPC")) {
            return new Current_SBXMLRPCNetHandler(this, request, buf, Protocol.PROTOCOL_VERSION);
        }
        throw new StreamBaseException(Msg.format("Unsupported request: {0} {1}", method, request.getPath()));
    }

    /**
     * Runs one XML-RPC request.
     *
     * @return the method name, the fault code (0 on success) and the methodResponse document
     */
    public String[] processXmlRpcRequest(InetAddress remoteAddress, String clientProtocol, String path,
                                         String connectionId, InputSource body, String[] basicAuth)
        throws XmlRpcException, StreamBaseException {
        return rpcManager.process(remoteAddress, path, connectionId, body, basicAuth);
    }

    /**
     * Makes sure the tuple connection with this id writes subscribed tuples.
     *
     * @throws StreamBaseException if no tuple connection has the id
     */
    public void checkDequeueConnection(ByteString connectionId) throws StreamBaseException {
        SBHTTPConnection c = tupleConnections.get(connectionId);
        if (c == null) {
            throw new StreamBaseException(Msg.format("No tuple connection with connection ID {0}", connectionId));
        }
        c.startDequeue();
    }

    /**
     * Closes the tuple connection with this id, or its handles when it has no open socket here.
     *
     * @return a line naming the closed connection, or null if none had the id
     */
    public String killConnection(ByteString connectionId) throws StreamBaseException {
        SBHTTPConnection c = tupleConnections.get(connectionId);
        if (c != null) {
            String description = c.describe();
            c.close(Status.CLOSED);
            return "Killed " + description;
        }
        ConnectionHandle handle = null;
        if (server.getNode().getConnectionIds().contains(connectionId)) {
            handle = server.getNode().getConnectionHandle(connectionId, null);
            handle.close(Status.CLOSED);
        }
        DequeueHandle dh = server.getNode().getDequeueHandle(connectionId);
        if (dh != null) {
            dh.close(Status.CLOSED);
        }
        return handle != null || dh != null ? "Killed connection-id=" + connectionId : null;
    }

    /**
     * @param connectionIds hex ids to report; empty for every tuple connection
     * @return one line per connection
     */
    public String listConnections(List<String> connectionIds) {
        List<String> lines = new ArrayList<String>();
        for (SBHTTPConnection c : tupleConnections.values()) {
            if (connectionIds.isEmpty() || connectionIds.contains(c.getConnectionId().toString())) {
                lines.add(c.describe());
            }
        }
        return Util.join("\n", lines);
    }
}

package com.melnodor.sb.sbd.net;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.Status;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accepts TCP connections on one address. A main selector waits for new connections and for
 * readable ones; a readable connection is taken off the selector and run on the executor until it
 * needs more data, when it registers itself again. Given an SSL context, every connection talks
 * TLS (the sbs:// URIs of clients): reads hand on decrypted bytes and writes are encrypted.
 */
public abstract class NetServer implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    /** Told when the server socket is listening and when the server has closed. */
    public interface StateChangeListener {
        void socketIsSetUp(NetServer server);

        void serverIsClosed(NetServer server);
    }

    /**
     * One step of a connection's protocol: it reads until it has a whole message, then processes
     * it and names the handler for the next message.
     */
    public interface MessageHandler {
        String getName();

        /** @return true while the buffered bytes do not yet hold a whole message */
        boolean needMoreData();

        /** @return the handler for the next message, or null when the connection is finished */
        MessageHandler process(Connection connection) throws IOException, StreamBaseException;

        int read(ReadableByteChannel channel) throws IOException;

        void shrink();

        int getBufferSize();
    }

    /** One accepted client connection. */
    public abstract class Connection implements Callable<Throwable> {
        private final SocketChannel channel;
        private final SocketAddress remoteAddress;
        private volatile boolean done = false;
        private final Object writeLock = new Object();
        /** Bytes returned by the last read, -1 at end of stream. */
        private volatile int lastRead = 0;
        /** The TLS side of the connection, or null for a plain one. */
        private final SSLEngine engine;
        /** TLS records read and not yet decrypted, decrypted bytes not yet handed on, records to send. */
        private ByteBuffer netIn, appIn, netOut;

        private final ReadableByteChannel readChannel = new ReadableByteChannel() {
            @Override
            public int read(ByteBuffer dst) throws IOException {
                if (engine != null) {
                    return readSecure(dst);
                }
                int n = channel.read(dst);
                lastRead = n;
                return n;
            }

            @Override
            public boolean isOpen() {
                return channel.isOpen();
            }

            @Override
            public void close() throws IOException {
                channel.close();
            }

            @Override
            public String toString() {
                return String.valueOf(remoteAddress);
            }
        };

        /**
         * Accepts the connection that is pending on the server socket.
         *
         * @param acceptorKey the key associated with the accept event that created this connection
         */
        protected Connection(SelectionKey acceptorKey) throws IOException {
            channel = ((ServerSocketChannel) acceptorKey.channel()).accept();
            if (channel == null) {
                throw new IOException("No connection pending on " + serverAddress);
            }
            try {
                channel.configureBlocking(false);
                channel.setOption(StandardSocketOptions.TCP_NODELAY, true);
                remoteAddress = channel.getRemoteAddress();
            } catch (IOException e) {
                Util.close(channel);
                throw e;
            }
            SSLContext context = sslContext;
            if (context != null) {
                engine = context.createSSLEngine();
                engine.setUseClientMode(false);
                engine.setNeedClientAuth(needClientAuth);
                if (!cipherSuites.isEmpty()) {
                    engine.setEnabledCipherSuites(cipherSuites.toArray(new String[0]));
                }
                netIn = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
                netOut = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
                appIn = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
            } else {
                engine = null;
            }
            connections.add(this);
        }

        /**
         * Reads what the socket holds, decrypts the whole TLS records among it and answers the
         * handshake on the way. Returns 0 while no application bytes are decrypted yet.
         */
        private int readSecure(ByteBuffer dst) throws IOException {
            if (appIn.position() == 0) {
                int n = channel.read(netIn);
                lastRead = n;
                netIn.flip();
                try {
                    for (;;) {
                        SSLEngineResult r = engine.unwrap(netIn, appIn);
                        runHandshake();
                        if (r.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                            appIn = grow(appIn, engine.getSession().getApplicationBufferSize());
                        } else if (r.getStatus() != SSLEngineResult.Status.OK || r.bytesConsumed() == 0
                                   || !netIn.hasRemaining()) {
                            break;
                        }
                    }
                } finally {
                    netIn.compact();
                }
                if (!netIn.hasRemaining()) {
                    // a record larger than the buffer
                    netIn = grow(netIn, engine.getSession().getPacketBufferSize());
                }
                if ((n < 0 || engine.isInboundDone()) && appIn.position() == 0) {
                    return -1;
                }
            }
            appIn.flip();
            int count = Math.min(dst.remaining(), appIn.remaining());
            ByteBuffer part = appIn.duplicate();
            part.limit(part.position() + count);
            dst.put(part);
            appIn.position(appIn.position() + count);
            appIn.compact();
            return count;
        }

        /** Runs the engine's handshake tasks and sends the handshake messages it makes. */
        private void runHandshake() throws IOException {
            for (;;) {
                switch (engine.getHandshakeStatus()) {
                    case NEED_TASK:
                        for (Runnable task = engine.getDelegatedTask(); task != null; task = engine.getDelegatedTask()) {
                            task.run();
                        }
                        break;
                    case NEED_WRAP:
                        writeSecure(ByteBuffer.allocate(0));
                        break;
                    default:
                        return;
                }
            }
        }

        /** Encrypts all of the buffer and sends it; an empty buffer sends what the handshake needs. */
        private void writeSecure(ByteBuffer buffer) throws IOException {
            synchronized (writeLock) {
                for (;;) {
                    netOut.clear();
                    SSLEngineResult r = engine.wrap(buffer, netOut);
                    if (r.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                        netOut = ByteBuffer.allocate(netOut.capacity() + engine.getSession().getPacketBufferSize());
                        continue;
                    }
                    if (r.bytesProduced() == 0 && (buffer.hasRemaining() || r.getStatus() == SSLEngineResult.Status.CLOSED)) {
                        throw new SSLException("Connection cannot send: " + remoteAddress + ": " + r);
                    }
                    netOut.flip();
                    writePlain(netOut);
                    if (!buffer.hasRemaining()) {
                        return;
                    }
                }
            }
        }

        private ByteBuffer grow(ByteBuffer b, int more) {
            ByteBuffer bigger = ByteBuffer.allocate(b.capacity() + more);
            b.flip();
            bigger.put(b);
            return bigger;
        }

        public SocketChannel channel() {
            return channel;
        }

        public SocketAddress getRemoteAddress() {
            return remoteAddress;
        }

        public ReadableByteChannel getReadableByteChannel() {
            return readChannel;
        }

        public ReadableByteChannel getReadableByteChannel(SelectionKey key) {
            return readChannel;
        }

        /** @return true if the last read returned bytes, so more may be waiting */
        public boolean haveData() {
            return lastRead > 0 || appIn != null && appIn.position() > 0;
        }

        public boolean isDone() {
            return done;
        }

        protected SelectorCache selectorCache() {
            return selectorCache;
        }

        protected SelectorCache.Selector mainSelector() {
            return mainSelector;
        }

        /**
         * Writes all of the buffer. When the socket cannot take more, waits for it on a selector
         * for at most the write-select timeout per attempt.
         */
        public void writeFully(ByteBuffer buffer) throws IOException {
            if (engine != null) {
                writeSecure(buffer);
            } else {
                writePlain(buffer);
            }
        }

        private void writePlain(ByteBuffer buffer) throws IOException {
            synchronized (writeLock) {
                SelectorCache.Selector writeSelector = null;
                try {
                    while (buffer.hasRemaining()) {
                        if (channel.write(buffer) == 0) {
                            if (writeSelector == null) {
                                writeSelector = selectorCache.get();
                                writeSelector.register(channel, SelectionKey.OP_WRITE);
                            }
                            if (writeSelector.select(CompilerProperties.getInstance().HTTP_SERVER.WRITE_SELECT_TIMEOUT) == 0
                                && !channel.isOpen()) {
                                throw new IOException("Connection closed: " + remoteAddress);
                            }
                            writeSelector.selectedKeys().clear();
                        }
                    }
                } finally {
                    if (writeSelector != null) {
                        writeSelector.release();
                    }
                }
            }
        }

        /** Writes the text as ISO-8859-1 bytes, as HTTP headers are sent. */
        public void writeFully(String text) throws IOException {
            writeFully(ByteBuffer.wrap(text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)));
        }

        /** Closes the socket; later calls do nothing. */
        public void close(Status status) {
            if (done) {
                return;
            }
            done = true;
            connections.remove(this);
            logger.debug("Closing connection {}: {}", remoteAddress, status);
            Util.close(channel);
        }
    }

    private final InetSocketAddress serverAddress;
    private final ExecutorService executor;
    private final StateChangeListener listener;
    private final SelectorCache selectorCache = new SelectorCache(CompilerProperties.getInstance().HTTP_SERVER.SELECTOR_CACHE_SIZE);
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    private SelectorCache.Selector mainSelector;
    private ServerSocketChannel serverChannel;
    private volatile boolean closed = false;
    private volatile SSLContext sslContext;
    private volatile boolean needClientAuth;
    private volatile List<String> cipherSuites;

    public NetServer(InetSocketAddress serverAddress, ExecutorService executor, StateChangeListener listener) {
        this.serverAddress = serverAddress;
        this.executor = executor;
        this.listener = listener;
    }

    /**
     * Makes the connections accepted from now on talk TLS.
     *
     * @param cipherSuites the suites to enable, or empty for the engine's default ones
     */
    public void setSSLContext(SSLContext context, boolean needClientAuth, List<String> cipherSuites) {
        this.needClientAuth = needClientAuth;
        this.cipherSuites = cipherSuites;
        this.sslContext = context;
    }

    /** @return the connection for a newly accepted client */
    protected abstract Connection newConnection(SelectionKey acceptorKey) throws IOException;

    /** Binds the server socket; the listener is told once it listens. */
    public synchronized void open() throws IOException {
        if (serverChannel != null) {
            return;
        }
        mainSelector = selectorCache.newSelector();
        serverChannel = ServerSocketChannel.open();
        serverChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
        serverChannel.bind(serverAddress, CompilerProperties.getInstance().HTTP_SERVER.SERVER_SOCKET_BACKLOG);
        serverChannel.configureBlocking(false);
        mainSelector.register(serverChannel, SelectionKey.OP_ACCEPT);
        logger.debug("Listening on {}", getAddress());
        if (listener != null) {
            listener.socketIsSetUp(this);
        }
    }

    /** @return the address the server socket is bound to, or the configured one until it is bound */
    public InetSocketAddress getAddress() {
        ServerSocketChannel sc = serverChannel;
        try {
            InetSocketAddress bound = sc == null ? null : (InetSocketAddress) sc.getLocalAddress();
            if (bound != null) {
                return bound;
            }
        } catch (IOException e) {
            // fall back to the configured address
        }
        return serverAddress;
    }

    /** The accept and dispatch loop; returns once {@link #close()} has been called. */
    @Override
    public void run() {
        try {
            open();
            while (!closed) {
                mainSelector.select(CompilerProperties.getInstance().HTTP_SERVER.MAIN_SELECTOR_TIMEOUT);
                Set<SelectionKey> keys = mainSelector.selectedKeys();
                for (SelectionKey key : keys) {
                    if (!key.isValid()) {
                        continue;
                    }
                    try {
                        if (key.isAcceptable()) {
                            accept(key);
                        } else if (key.isReadable()) {
                            // off the main selector until the connection registers itself again
                            key.interestOps(0);
                            dispatch((Connection) key.attachment());
                        }
                    } catch (CancelledKeyException e) {
                        // closed by another thread (a kill, a worker) since isValid(): skipped like an invalid key
                    }
                }
                keys.clear();
            }
        } catch (IOException e) {
            if (!closed) {
                logger.error("Network server on {} failed: {}", serverAddress, ErrorFormatter.format(e));
            }
        } finally {
            shutdown();
        }
    }

    private void accept(SelectionKey key) {
        try {
            Connection c = newConnection(key);
            mainSelector.register(c.channel(), SelectionKey.OP_READ, c);
        } catch (IOException e) {
            logger.warn("Failed to accept connection on {}: {}", serverAddress, ErrorFormatter.format(e));
        }
    }

    private void dispatch(Connection c) {
        try {
            executor.submit(c);
        } catch (RejectedExecutionException e) {
            c.close(Status.SHUTDOWN);
        }
    }

    /** Stops the loop; run() then closes the socket and every connection. */
    public void close() {
        closed = true;
        SelectorCache.Selector s = mainSelector;
        if (s != null) {
            s.wakeup();
        }
    }

    public boolean isClosed() {
        return closed;
    }

    private void shutdown() {
        closed = true;
        Util.close(serverChannel);
        for (Connection c : new ArrayList<Connection>(connections)) {
            c.close(Status.SHUTDOWN);
        }
        if (mainSelector != null) {
            mainSelector.close();
        }
        selectorCache.clear();
        logger.debug("Network server on {} closed", serverAddress);
        if (listener != null) {
            listener.serverIsClosed(this);
        }
    }
}

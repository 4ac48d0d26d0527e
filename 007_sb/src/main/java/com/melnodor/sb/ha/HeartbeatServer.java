/*
 * Runs a TCP heartbeat server. One accept thread binds the port when the server is constructed.
 * For each connection under the client limit, it builds a handler that first exchanges a hello
 * message and then runs two daemon threads: one writes numbered heartbeats every interval and the
 * other reads acks. The two threads share a sequence counter and a one-count latch; when either
 * side fails or ends, the latch is counted down, both loops stop, and the handler leaves the
 * shared client list. Listeners inherited from HeartbeatObservable hear of start, stop, connect,
 * send, ack, error and disconnect. Callers construct, then start, then shutdown.
 */
package com.melnodor.sb.ha;

import com.melnodor.sb.client.ClientSettings;
import com.melnodor.sb.client.SocketChannelWrapper;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.ResetableCountDownLatch;
import com.melnodor.sb.util.Util;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class HeartbeatServer extends HeartbeatObservable {
    private final long heartbeatIntervalMS;
    private final long heartbeatTimeoutMS;
    private final long maxClients;
    private final int port;
    private ServerSocketChannel serverChannel;
    private ServerSocket serverSock;

    /**
     * The list is synchronized per call, but iteration and the accept loop's check-then-add must
     * hold its lock, as shutdown, getClientEndpointIds and the accept loop do.
     */
    private final List<ClientHandler> clients = Collections
            .synchronizedList(new ArrayList<ClientHandler>());
    private Server server;

    /**
     * Evaluated once at class initialization, so later changes to what Msg.debug() returns are not
     * seen by this class.
     */
    private static boolean isDebugEnabled = Msg.debug();

    private final HAHeartbeatAdapter adapter;

    /**
     * Binds to the given port and waits for connections from heartbeat clients.
     * For each accepted connection the server writes heartbeats first and then
     * expects acks.
     */
    private class Server extends Thread {
        /**
         * Volatile so that the write in stopServer, made from another thread, is seen by the
         * accept loop.
         */
        volatile boolean running = true;

        /**
         * Binding happens here, inside the HeartbeatServer constructor, so a port already in use
         * surfaces as an IOException from that constructor; the half-opened channel is closed
         * before the exception is rethrown.
         */
        Server() throws IOException {
            setDaemon(true);
            try {
                serverChannel = ServerSocketChannel.open();
                serverSock = serverChannel.socket();
                final InetSocketAddress addr = new InetSocketAddress(port);
                serverSock.bind(addr);
            } catch (IOException e) {
                close();
                throw e;
            }
        }

        private void close() {
            Util.close(serverChannel);
            Util.close(serverSock);
        }

        @Override
        public void run() {
            notifyStarted();
            try {
                if (isDebugEnabled) {
                    adapter.debug("Waiting on port: {0}", serverChannel.socket().getLocalSocketAddress());
                }

                while (running) {
                    try {
                        // Blocks until a client connects; stopServer closes the channel, which
                        // makes this throw AsynchronousCloseException and ends the wait.
                        final SocketChannel chan = serverChannel.accept();
                        // A connection accepted just as the server is stopping is closed rather
                        // than served.
                        if (!running) {
                            Util.close(chan);
                            break;
                        }

                        if (isDebugEnabled) {
                            adapter.debug("Got connection {0}", chan.socket());
                        }

                        // For example, with maxClients 2 and two handlers registered, a third
                        // client is logged and closed. A slot frees up once a handler's shutdown
                        // removes it from the list.
                        if (clients.size() >= maxClients) {
                            adapter
                                    .info(Msg
                                            .format("Client at {0} attempted connecting while already {1} clients are connected. Max number of clients is {2}",
                                                    chan.socket().getRemoteSocketAddress(),
                                                    clients.size(), maxClients));
                            Util.close(chan);
                            continue;
                        }

                        // Re-checking running under the list lock pairs with shutdown, which sets
                        // running false before copying the list under the same lock. A handler
                        // created here is therefore either in that copy or never created.
                        synchronized (clients) {
                            // best-effort never to kill the server in this loop.
                            if (!running) {
                                break;
                            }
                            try {
                                // The constructor performs the blocking hello exchange, with up to
                                // heartbeatTimeoutMS for each of the read and the write, while the
                                // list lock is held, so shutdown and getClientEndpointIds wait for
                                // it. Any failure closes the channel, is logged at debug level,
                                // and the loop goes on to the next accept.
                                final ClientHandler handler = new ClientHandler(chan);
                                clients.add(handler);  // do not call handler methods now.
                            } catch (IOException e) {
                                Util.close(chan);
                                Msg.debug(e);
                            }
                            catch (HeartbeatMessageException e) {
                                Util.close(chan);
                                Msg.debug(e);
                            } catch (final Throwable t) {
                                Util.close(chan);
                                Msg.debug(t);
                            }
                        }
                    } catch (AsynchronousCloseException e) {
                        // A close caused by stopServer is expected and stays silent; only a close
                        // while still running is logged.
                        if (running) {
                            Msg.error(e);
                        }
                    } catch (IOException e) {
                        Msg.error(e);
                    } catch (Throwable t) {
                        Msg.error(t);
                    }
                }
            } finally {
                // Runs however the loop ends, so the port is released and notifyStopped fires once
                // per run.
                close();
                notifyStopped();
            }
        }

        /**
         * The flag is cleared first so that the loop does not log the close that follows as an
         * error; the close then unblocks accept, and the interrupt covers any other blocking
         * point.
         */
        public void stopServer() {
            running = false;
            close();
            interrupt();
        }
    }

    /**
     * One per connected client.
     */
    private class ClientHandler {

        /**
         * The latch starts at this count. Every loop tests getCount() against it, so once shutdown
         * drops the count to zero, both threads stop at their next check.
         */
        private static final int NOT_DONE = 1;

        /**
         * the count will go to zero when this client should shut down.
         */
        private final ResetableCountDownLatch doneLatch = new ResetableCountDownLatch(NOT_DONE);

        private final SocketChannel channel;
        private final ServerInfo remoteServerInfo;
        private HeartbeatWriter writer;
        private AckReader reader;
        private SocketChannelWrapper ioWrapper;

        /**
         * Shared by the two threads: the writer increments it before each heartbeat, and the
         * reader compares each ack with its current value, which is the most recently sent number.
         */
        private final AtomicLong seqNum = new AtomicLong(0);

        private class HeartbeatWriter extends Thread {
            public HeartbeatWriter() {
                setDaemon(true);
            }

            @Override
            public void run() {
                final HeartbeatMessage outboundHB =
                    new HeartbeatMessage(adapter, 1);
                long lastTime = System.currentTimeMillis();
                try {
                    while (doneLatch.getCount() == NOT_DONE) {
                        try {
                            final long curTime = System.currentTimeMillis();
                            // With interval 1000 and timeout 3000, a gap of more than 4000 ms
                            // since the previous send logs a warning but does not stop the writer.
                            if (curTime - lastTime > heartbeatIntervalMS + heartbeatTimeoutMS) {
                                adapter.warn("Long delay ({0} ms) between heartbeats may cause timeout between servers", curTime - lastTime);
                            }
                            long currentSeqNum = seqNum.incrementAndGet();
                            outboundHB.update(adapter, currentSeqNum);
                            ioWrapper.writeFully(outboundHB.getBuffer(), heartbeatTimeoutMS);

                            // If shutdown happened during the write, no sent event is reported and
                            // the loop ends without waiting.
                            if (doneLatch.getCount() == NOT_DONE) {
                                notifyHeartbeatSent(remoteServerInfo);

                                if (isDebugEnabled) {
                                    adapter.debug("sent heartbeat {0}", currentSeqNum);
                                }
                                // Waiting on the latch instead of sleeping lets shutdown cut the
                                // pause short.
                                doneLatch.await(heartbeatIntervalMS, TimeUnit.MILLISECONDS);
                            }
                            // lastTime is the time taken before the write, so the next gap
                            // includes both the write and the wait.
                            lastTime = curTime;
                        } catch (SocketTimeoutException e) {
                            adapter.error(e, "Timeout writing to {0}", channel.socket()
                                    .getRemoteSocketAddress());
                            // shutdownWithError counts the latch down, so after any caught error
                            // the while test fails and the writer leaves the loop.
                            shutdownWithError(remoteServerInfo, HeartbeatListener.ErrorType.TIMEOUT, e);
                        } catch (EOFException e) {
                            if (isDebugEnabled) {
                                adapter.debug("Heartbeat writer EOF");
                            }
                            // End of stream exits without notifyError; the finally block still
                            // runs shutdown and reports the disconnect.
                            break; // We're done here
                        } catch (IOException e) {
                            adapter.error(e, "IO Error writing heartbeat to {0}", channel.socket()
                                    .getRemoteSocketAddress());
                            shutdownWithError(remoteServerInfo, HeartbeatListener.ErrorType.IOERROR, e);
                        } catch (InterruptedException e) {
                            if (isDebugEnabled) {
                                adapter.debug("Heartbeat writer interrupted, shutting down");
                            }
                            shutdownWithError(remoteServerInfo, HeartbeatListener.ErrorType.OTHER, e);
                        } catch (Throwable t) {
                            if (isDebugEnabled) {
                                adapter.debug("Heartbeat writer throwable, shutting down");
                            }
                            shutdownWithError(remoteServerInfo, HeartbeatListener.ErrorType.OTHER, t);
                        }
                    }
                } finally {
                    // Reached on both break and a normal loop end, so the handler is always torn
                    // down from this thread too.
                    shutdown();
                }
            }
        }

        private class AckReader extends Thread {
            public AckReader() {
                setDaemon(true);
            }

            @Override
            public void run() {
                // One fixed-size message is read per loop and unpacked from this buffer.
                final ByteBuffer buf =
                    ByteBuffer.allocate(56);
                final HeartbeatMessage message =
                    new HeartbeatMessage(adapter, 2);

                try {
                    while (doneLatch.getCount() == NOT_DONE) {
                        try {
                            // The following read gets interval plus timeout as its limit. For
                            // example, with 1000 and 3000, 4000 ms without a full ack raises
                            // SocketTimeoutException and shuts the client down with TIMEOUT.
                            buf.clear();
                            // TODO Wait at least heartbeatIntervalMS between
                            // acks, too.  (Does it make sense for readFully
                            // to take a minimum # bytes to read as well as
                            // a minimum amount of time?)
                            ioWrapper.readFully(buf, heartbeatIntervalMS + heartbeatTimeoutMS);
                            // Re-checked after the blocking read so that nothing is reported for a
                            // handler that shut down meanwhile.
                            if (doneLatch.getCount() == NOT_DONE) {
                                // Read before unpacking. If the writer has already sent the next
                                // heartbeat, the ack for the previous one will not match and is
                                // only warned about.
                                long currentSeqNum = seqNum.get();
                                message.unpack(buf);
                                // The peer's last sequence number and leadership status are
                                // recorded even when the ack number does not match.
                                remoteServerInfo.update(message);
                                buf.compact();
                                if (isDebugEnabled) {
                                    adapter.debug("Got ack {0}, expecting {1}", message.getSeqNum(),
                                            currentSeqNum);
                                }

                                // A mismatch never disconnects; a peer that stops acking is caught
                                // by the read timeout instead.
                                if (message.getSeqNum() != currentSeqNum) {
                                    adapter.warn("Unexpected sequence number in ack message from client; got {0}, expected {1}",
                                            message.getSeqNum(), currentSeqNum);
                                } else {
                                    if (doneLatch.getCount() == NOT_DONE)
                                        notifyHeartbeatAckReceived(remoteServerInfo);
                                }
                            }
                        } catch (SocketTimeoutException e) {
                            if (isDebugEnabled) {
                                adapter.debug("Heartbeat ACK timeout");
                            }
                            shutdownWithError(remoteServerInfo, HeartbeatListener.ErrorType.TIMEOUT, e);
                        } catch (EOFException e) {
                            if (isDebugEnabled) {
                                adapter.debug("Heartbeat ACK EOF");
                            }
                            break;
                        } catch (IOException e) {
                            if (isDebugEnabled) {
                                adapter.debug("Heartbeat ACK I/O error");
                            }
                            shutdownWithError(remoteServerInfo, HeartbeatListener.ErrorType.IOERROR, e);
                        } catch (Throwable t) {
                            Msg.error(t);
                            shutdownWithError(remoteServerInfo, HeartbeatListener.ErrorType.OTHER, t);
                        }
                    }
                    if (isDebugEnabled) {
                        adapter.debug("ack reader done");
                    }
                } finally {
                    shutdown();
                }
            }
        }

        /**
         * Performs the hello handshake synchronously. It reads one message within
         * heartbeatTimeoutMS, builds the peer record from its endpoint id and the channel's remote
         * address, and echoes the message back with its sequence number plus one (hello 7 is
         * answered with 8). The heartbeat counter still starts from 0.
         */
        ClientHandler(SocketChannel c) throws IOException, HeartbeatMessageException {
            channel = c;

            try {
                final ClientSettings settings =
                    new ClientSettings(false).setTcpNoDelay(true).setOpenTimeoutMS(
                            heartbeatTimeoutMS);
                ioWrapper = new SocketChannelWrapper(channel, settings);
                final HeartbeatMessage helloMessage =
                    new HeartbeatMessage(adapter, 3);
                final ByteBuffer buf = ByteBuffer.allocate(56);
                ioWrapper.readFully(buf, heartbeatTimeoutMS);
                helloMessage.unpack(buf);
                remoteServerInfo = new ServerInfo(helloMessage.getEndpointId(), c);
                helloMessage.update(adapter, helloMessage.getSeqNum() + 1);

                // answer the hello with the next sequence number
                ioWrapper.writeFully(helloMessage.getBuffer(), heartbeatTimeoutMS);
                notifyConnected(remoteServerInfo);

                // The threads start only after the handshake and the connected event. A failure
                // before this point leaves no threads running, and the channel is closed by the
                // catch blocks below.
                reader = new AckReader();
                reader.start();
                writer = new HeartbeatWriter();
                writer.start();
            } catch (IOException e) {
                // Closing before rethrowing means the accept loop only has to close its own
                // reference and continue.
                close();
                throw e;
            } catch (HeartbeatMessageException e) {
                close();
                throw e;
            }
        }

        private void close() {
            Util.close(ioWrapper);
            Util.close(channel);
        }

        /**
         * Notify listeners, shut our threads down, etc.
         */
        public void shutdownWithError(final ServerInfo serverInfo, final HeartbeatListener.ErrorType errorType, final Throwable t) {
            // notifyError is outside the latch guard, so each failing thread reports its own
            // error, while the disconnect is reported once.
            notifyError(serverInfo, errorType, t);
            shutdown();
        }

        void shutdown() {
            if (isDebugEnabled) {
                adapter.debug("Shutting down client from {0}", channel.socket().getInetAddress());
            }
            // The cleanup runs only when countDown returns true. Both threads' finally blocks and
            // HeartbeatServer.shutdown all reach this point.
            if (doneLatch.countDown()) {
                // Removal frees a slot under the maxClients limit and drops the handler from
                // getClientEndpointIds.
                clients.remove(this);
                // Closing the channel unblocks the other thread's pending read or write, so the
                // join below can finish.
                close();
                // A thread joining itself would just wait out the whole timeout, so the calling
                // thread skips itself.
                if (reader != Thread.currentThread()) {
                    reader.interrupt();
                    Util.join(reader, HAHeartbeatAdapter.JOIN_TIMEOUT);
                }
                if (writer != Thread.currentThread()) {
                    writer.interrupt();
                    Util.join(writer, HAHeartbeatAdapter.JOIN_TIMEOUT);
                }
                // Sent after both threads are stopped or the join timeout has passed.
                notifyDisconnected(remoteServerInfo);
            }
        }
    }

    /**
     * The assertion is checked only with assertions enabled. Creating the Server binds the port
     * here, but nothing is accepted until start is called.
     */
    public HeartbeatServer(HAHeartbeatAdapter adapter, int portNumber, long hbInterval,
            long hbTimeout, int maxClientCount) throws IOException {
        this.adapter = adapter;
        assert maxClientCount > 0;
        this.heartbeatIntervalMS = hbInterval;
        heartbeatTimeoutMS = hbTimeout;
        this.port = portNumber;
        this.maxClients = maxClientCount;

        server = new Server();
    }

    /**
     * Must be called at most once, because starting a Thread twice throws
     * IllegalThreadStateException.
     */
    public void start() {
        server.start();
    }

    /**
     * The accept thread is stopped first so that no new handler can join the list while existing
     * ones are shut down.
     */
    public void shutdown() {
        if (isDebugEnabled) {
            adapter.debug("shutting down server socket");
        }
        server.stopServer();
        if (isDebugEnabled) {
            adapter.debug("shutting down clients");
        }
        // copy the clients under the lock, then shut them down outside of it
        List<ClientHandler> clientsCopy = new ArrayList<ClientHandler>();
        synchronized(clients) {
            clientsCopy.addAll(clients);
        }
        // Runs outside the lock because each handler's shutdown removes itself from clients and
        // joins its threads.
        for (ClientHandler ch : clientsCopy) {
            ch.shutdown();
        }
    }

    public static void main(String[] args) {
        // Arguments are port, interval ms, timeout ms and max clients; any other count prints
        // usage and exits with status 1.
        if (args.length != 4) {
            Msg.notice("Usage: {0} port interval timeout maxclients", HeartbeatServer.class
                    .getName());
            System.exit(1);
        }

        final int port = Integer.parseInt(args[0]);
        final long interval = Long.parseLong(args[1]);
        final long timeout = Long.parseLong(args[2]);
        final int maxClients = Integer.parseInt(args[3]);

        try {
            final HeartbeatServer hbs =
                new HeartbeatServer(new HAHeartbeatAdapter(), port, interval, timeout, maxClients);
            hbs.addListener(new HeartbeatListener() {

                @Override
                public void connected(ServerInfo server) {
                    Msg.notice("Connected to {0}", server);
                }

                @Override
                public void disconnected(ServerInfo server) {
                    Msg.notice("Disconnected from {0}", server);
                }

                @Override
                public void heartbeatStarted() {
                    Msg.notice("Heartbeat started");
                }

                @Override
                public void heartbeatStopped() {
                    Msg.notice("Heartbeat stopped");
                }

                @Override
                public void reconnected(ServerInfo server) {
                    Msg.notice("{0} reconnected", server);
                    // A server never reconnects to a client, so this event is treated as
                    // impossible.
                    throw new Error("This shouldn't be possible on a server");
                }

                @Override
                public void error(ServerInfo server, HeartbeatListener.ErrorType error, Throwable t) {
                    Msg.notice("Error from server {0}, error: {1}, exception: {2}", server, error,
                            t);
                }

                @Override
                public void heartbeatAckReceived(ServerInfo server) {
                    Msg.notice("Ack {0} received from {1}", server.getLastSeqNum(),
                            server);
                }

                @Override
                public void heartbeatReceived(ServerInfo server) {
                    Msg.notice("Heartbeat {0} received from {1}",
                            server.getLastSeqNum(), server);
                }

                @Override
                public void heartbeatSent(ServerInfo server) {
                    Msg.notice("Heartbeat {0} sent to {1}", server.getLastSeqNum(),
                            server);
                }
            });

            // The accept thread is a daemon, so main joins it below to keep the process alive
            // until the server stops.
            hbs.start();
            // the accepting thread is a daemon: serve until it stops
            hbs.server.join();
        } catch (final IOException | InterruptedException e) {
            Msg.error(e);
        }

    }

    public String getEndpointId() {
        return adapter.getEndpointId();
    }

    /**
     * Returns a snapshot copied under the list lock, so callers can iterate it while clients
     * connect and disconnect.
     */
    public List<String> getClientEndpointIds(){
        List<String> endpoints = new ArrayList<String>();
        synchronized(clients){
            for(ClientHandler handler: clients){
                endpoints.add(handler.remoteServerInfo.getEndpointId());
            }
        }
        return endpoints;
    }
}

/*
 * Plays the server side of Hotspot ITCH on a loopback socket for the adapter tests. A daemon
 * thread accepts one connection at a time, reads it line by line and answers each line by its
 * first character. The test thread writes sequenced data, errors and end-of-session messages to
 * the same socket through send(). Requests the test should see go into a blocking queue, which
 * nextRequest() drains with a ten-second limit. When a session closes, the thread accepts the next
 * connection; close() ends the thread by closing the listening socket.
 */
package com.melnodor.sb.adapter.hotspotitch;

import com.melnodor.sb.adapter.hotspotitch.messages.EndOfSession;
import com.melnodor.sb.adapter.hotspotitch.messages.ErrorNotification;
import com.melnodor.sb.adapter.hotspotitch.messages.InstrumentDirectory;
import com.melnodor.sb.adapter.hotspotitch.messages.LoginAccepted;
import com.melnodor.sb.adapter.hotspotitch.messages.LoginRejected;
import com.melnodor.sb.adapter.hotspotitch.messages.MarketSnapshotMessage;
import com.melnodor.sb.adapter.hotspotitch.messages.MessageBase;
import com.melnodor.sb.adapter.hotspotitch.messages.SequencedDataPacket;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A Hotspot ITCH server on a loopback port, built from the adapter's own message classes: it logs a user in (or
 * rejects a wrong password), answers the instrument directory and snapshot requests, records the other requests
 * ("A EUR/USD", "T ALL    ", ...) and sends the sequenced data the test gives it.
 */
final class ItchServer implements Closeable {
    /**
     * Sent as the directory for every 'I' request.
     */
    static final List<String> PAIRS = Arrays.asList("EUR/USD", "USD/JPY", "GBP/USD");

    private final ServerSocket server;
    private final String password;
    /**
     * Filled by the accepting thread and drained by the test thread; LinkedBlockingQueue handles
     * that hand-over between threads.
     */
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
    /**
     * Replaced on each accept. It is volatile so that send() and dropSession() on the test thread
     * see the latest connection. Messages can be sent only once the adapter has connected.
     */
    private volatile Socket session;

    ItchServer(int port, String password) throws IOException {
        // Port 0 lets the system pick a free port, which port() reads back; binding to the
        // loopback address keeps the server local to this machine.
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.password = password;
        // A daemon thread, so a server that is never closed does not keep the JVM alive.
        Thread t = new Thread(this::serve, "ITCH server");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return server.getLocalPort();
    }

    private void serve() {
        while (!server.isClosed()) {
            // A read failure, or the adapter closing its side, ends this session, and the loop
            // waits for the next connection. This repeats until close() shuts the listening
            // socket, which makes accept throw and isClosed return true.
            try (Socket s = server.accept()) {
                session = s;
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                String line;
                while ((line = in.readLine()) != null) {
                    answer(line);
                }
            } catch (Exception e) {
                // session over
            }
        }
    }

    private void answer(String line) throws Exception {
        char type = line.charAt(0);
        if (type == 'L') {
            // A login line holds the user in columns 1 to 40 and the password in columns 41 to 80,
            // each padded with spaces and trimmed here; a shorter line throws and ends the
            // session.
            String user = line.substring(1, 41).trim();
            boolean ok = password.equals(line.substring(41, 81).trim());
            // Recorded whether or not the login is accepted, as 'L ' plus the user, e.g. 'L
            // trader1'.
            requests.add("L " + user);
            send(ok ? new LoginAccepted(1) : new LoginRejected("Bad password"));
        } else if (type == 'I') {
            send(new InstrumentDirectory(PAIRS));
        } else if (type == 'M') {
            // the book of the pairs asked for
            List<MarketSnapshotMessage.CurrencyPairInfo> book = new ArrayList<MarketSnapshotMessage.CurrencyPairInfo>();
            // The same one-pair book is sent whatever pairs were asked for, wrapped in a sequenced
            // packet like the test's own data.
            book.add(new MarketSnapshotMessage.CurrencyPairInfo("EUR/USD",
                Arrays.asList(new MarketSnapshotMessage.PriceLevelInfo("1.08420",
                    Arrays.asList(new MarketSnapshotMessage.OrderInfo(1000000, "B1")))),
                Arrays.asList(new MarketSnapshotMessage.PriceLevelInfo("1.08440",
                    Arrays.asList(new MarketSnapshotMessage.OrderInfo(2000000, "O1"), new MarketSnapshotMessage.OrderInfo(500000, "O2"))))));
            sequenced(new MarketSnapshotMessage(book));
        } else if (type != 'R') {
            requests.add(type + " " + line.substring(1));
        }
    }

    /** The next request other than a heartbeat, a directory or a snapshot request. */
    String nextRequest() throws InterruptedException {
        String r = requests.poll(10, TimeUnit.SECONDS);
        if (r == null) {
            throw new AssertionError("no request");
        }
        return r;
    }

    void clearRequests() {
        requests.clear();
    }

    void sequenced(MessageBase payload) throws Exception {
        send(new SequencedDataPacket(new Date(), payload));
    }

    void error(String explanation) throws Exception {
        send(new ErrorNotification(explanation));
    }

    void endOfSession() throws Exception {
        send(new EndOfSession());
    }

    /**
     * Synchronized so that the accepting thread's snapshot replies and the test thread's messages
     * are each written whole and never mixed.
     */
    synchronized void send(MessageBase msg) throws IOException {
        OutputStream out = session.getOutputStream();
        out.write(msg.getBytes());
        out.flush();
    }

    void dropSession() throws IOException {
        // Closing from this side makes the reading thread's read fail, which returns it to accept.
        session.close();
    }

    @Override
    public void close() throws IOException {
        // The listening socket is closed first, so the accept loop cannot take a new connection
        // after the session closes.
        server.close();
        if (session != null) {
            session.close();
        }
    }
}

package com.melnodor.sb.adapter.ebslivexml;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An EBS Live XML server on a loopback port: it accepts sessions and writes the lines a test gives it to the newest.
 */
final class Feed implements Closeable {
    private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final BlockingQueue<Socket> accepted = new LinkedBlockingQueue<Socket>();
    private Socket session;
    private PrintWriter out;

    Feed() throws IOException {
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    accepted.add(server.accept());
                }
            } catch (IOException e) {
                // closed
            }
        }, "EBS feed");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return server.getLocalPort();
    }

    /** Waits for the next session the adapter opens. */
    void awaitSession() throws Exception {
        Socket s = accepted.poll(10, TimeUnit.SECONDS);
        if (s == null) {
            throw new AssertionError("the adapter did not connect");
        }
        session = s;
        out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
    }

    void send(String line) {
        out.println(line);
    }

    /** True when the adapter closes the current session within the time. */
    boolean closedByAdapter() throws IOException {
        session.setSoTimeout(5000);
        try {
            return session.getInputStream().read() < 0;
        } catch (java.net.SocketTimeoutException e) {
            return false;
        } catch (IOException e) {
            return true; // reset
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        if (session != null) {
            session.close();
        }
    }
}

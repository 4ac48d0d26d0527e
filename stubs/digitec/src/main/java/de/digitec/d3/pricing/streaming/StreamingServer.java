// Stand-in for the Digitec D3 streaming server (the venue's side) on a loopback port: it keeps field values per symbol,
// answers a subscription with the symbol's current fields (an unknown symbol with error 404), and sends every change
// of a symbol to the subscriptions on it.
package de.digitec.d3.pricing.streaming;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StreamingServer implements Closeable {
    public static final int UNKNOWN_SYMBOL = 404;

    private final ServerSocket server;
    private final Map<String, Map<String, String>> symbols = new ConcurrentHashMap<String, Map<String, String>>();
    private final List<Client> clients = new CopyOnWriteArrayList<Client>();

    public StreamingServer() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::accept, "D3 server " + getPort());
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Sets fields of a symbol (making it known) and sends them to its subscriptions. */
    public void publish(String symbol, Map<String, String> fields) {
        synchronized (symbols) {
            symbols.computeIfAbsent(symbol, k -> new LinkedHashMap<String, String>()).putAll(fields);
        }
        for (Client c : clients) {
            c.update(symbol, fields);
        }
    }

    /** The subscriptions open now, as id -> symbol over all connections. */
    public Map<String, String> subscriptions() {
        Map<String, String> all = new LinkedHashMap<String, String>();
        for (Client c : clients) {
            all.putAll(c.subscriptions);
        }
        return all;
    }

    /** Drops every connection, as a server restart would. */
    public void dropConnections() {
        for (Client c : clients) {
            c.close();
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        dropConnections();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Client c = new Client(server.accept());
                clients.add(c);
                Thread t = new Thread(c, "D3 server client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private class Client implements Runnable {
        private final Socket socket;
        private final PrintWriter out;
        private final Map<String, String> subscriptions = new ConcurrentHashMap<String, String>();

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
        }

        public void run() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    String[] p = line.split("\t", -1);
                    if ("SUB".equals(p[0]) && p.length == 3) {
                        Map<String, String> fields;
                        synchronized (symbols) {
                            Map<String, String> known = symbols.get(p[2]);
                            fields = known == null ? null : new LinkedHashMap<String, String>(known);
                        }
                        if (fields == null) {
                            send("ERR\t" + p[1] + "\t" + UNKNOWN_SYMBOL + "\tUnknown symbol " + p[2]);
                        } else {
                            subscriptions.put(p[1], p[2]);
                            send(updateLine(p[1], p[2], fields));
                        }
                    } else if ("UNSUB".equals(p[0]) && p.length == 2) {
                        subscriptions.remove(p[1]);
                    }
                }
            } catch (IOException e) {
                // connection gone
            } finally {
                close();
            }
        }

        void update(String symbol, Map<String, String> fields) {
            for (Map.Entry<String, String> s : subscriptions.entrySet()) {
                if (s.getValue().equals(symbol)) {
                    send(updateLine(s.getKey(), symbol, fields));
                }
            }
        }

        private String updateLine(String id, String symbol, Map<String, String> fields) {
            StringBuilder b = new StringBuilder("UPD\t").append(id).append('\t').append(symbol);
            for (Map.Entry<String, String> f : fields.entrySet()) {
                b.append('\t').append(f.getKey()).append('=').append(f.getValue());
            }
            return b.toString();
        }

        private synchronized void send(String line) {
            out.println(line);
        }

        void close() {
            clients.remove(this);
            try {
                socket.close();
            } catch (IOException e) {
                // closed anyway
            }
        }
    }
}

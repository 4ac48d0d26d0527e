// Stand-in for the Digitec D3 streaming client's StreamingService: one connection to a D3 server (StreamingServer's
// line protocol: "SUB\tid\tsymbol", "UNSUB\tid" out; "UPD\tid\tsymbol\tname=value..." and "ERR\tid\tcode\ttext" in).
// run() is the reader: it waits for a connection, hands each message to the listeners and reports a lost one.
package de.digitec.d3.pricing.streaming;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StreamingService implements Runnable {
    private final String host;
    private final int port;
    private final List<StreamingServiceListener> listeners = new CopyOnWriteArrayList<StreamingServiceListener>();
    private Socket socket;
    private PrintWriter out;
    private BufferedReader in;

    StreamingService(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void addServiceListener(StreamingServiceListener listener) {
        listeners.add(listener);
    }

    public synchronized void connect() throws IOException {
        if (isConnected()) {
            return;
        }
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), 5000);
            in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
        } catch (IOException e) {
            s.close();
            throw e;
        }
        socket = s;
        notifyAll();
    }

    public synchronized void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // closed anyway
            }
            socket = null;
        }
    }

    public synchronized boolean isConnected() {
        return socket != null && !socket.isClosed();
    }

    public void subscribe(String subscriptionId, String symbol) throws StreamingException {
        send("SUB\t" + subscriptionId + "\t" + symbol);
    }

    public void unsubscribe(String subscriptionId) throws StreamingException {
        send("UNSUB\t" + subscriptionId);
    }

    private synchronized void send(String line) throws StreamingException {
        if (!isConnected()) {
            throw new StreamingException("Not connected to " + host + ":" + port);
        }
        out.println(line);
        if (out.checkError()) {
            throw new StreamingException("Could not send to " + host + ":" + port);
        }
    }

    public void run() {
        while (true) {
            Socket s;
            BufferedReader reader;
            synchronized (this) {
                while (!isConnected()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                s = socket;
                reader = in;
            }
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    dispatch(line.split("\t", -1));
                }
                lost(s, new IOException("Connection closed by " + host + ":" + port));
            } catch (IOException e) {
                lost(s, e);
            }
        }
    }

    private void lost(Socket s, IOException e) {
        synchronized (this) {
            if (socket != s) {
                return; // disconnect() closed it
            }
            disconnect();
        }
        for (StreamingServiceListener l : listeners) {
            l.processServiceException(e);
        }
    }

    private void dispatch(String[] parts) {
        if ("UPD".equals(parts[0]) && parts.length >= 3) {
            UpdateMessage m = new UpdateMessage(parts[1], parts[2]);
            for (int i = 3; i < parts.length; ++i) {
                int eq = parts[i].indexOf('=');
                if (eq > 0) {
                    m.add(new Field(parts[i].substring(0, eq), parts[i].substring(eq + 1)));
                }
            }
            for (StreamingServiceListener l : listeners) {
                l.processUpdate(m);
            }
        } else if ("ERR".equals(parts[0]) && parts.length >= 4) {
            ErrorMessage m;
            try {
                m = new ErrorMessage(parts[1], Integer.parseInt(parts[2]), parts[3]);
            } catch (NumberFormatException e) {
                m = new ErrorMessage(parts[1], -1, parts[3]);
            }
            for (StreamingServiceListener l : listeners) {
                l.processError(m);
            }
        } else {
            for (StreamingServiceListener l : listeners) {
                l.processServiceException(new StreamingException("Unknown message: " + String.join(" ", parts)));
            }
        }
    }
}

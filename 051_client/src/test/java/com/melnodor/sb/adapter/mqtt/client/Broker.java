/*
 * Starts an embedded Moquette broker on a free loopback port and opens a relay socket in front of
 * it. Each client that connects to the relay is paired with a fresh connection to the broker.
 * Packets from the broker go back to the client as raw bytes. Packets from the client are parsed
 * one at a time so that the packet id of each PUBACK can be recorded in pubAcks before the packet
 * is forwarded. Closing the Broker closes the relay listener, which ends the accept loop, and
 * stops the broker.
 */
package com.melnodor.sb.adapter.mqtt.client;

import io.moquette.broker.ClientDescriptor;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * An MQTT 3.1.1 broker (Moquette) on a free port of this machine, and a relay to it that records the packet ids
 * of the PUBACKs its clients send (the acknowledgements a subscriber with manual acks holds back).
 */
final class Broker implements Closeable {
    final int port;
    final int relayPort;
    /**
     * The relay threads append to this list while the test thread reads it, so a concurrent list
     * is used.
     */
    final List<Integer> pubAcks = new CopyOnWriteArrayList<>();
    private final Server server = new Server();
    private final ServerSocket relay;

    Broker() throws IOException {
        port = freePort();
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", String.valueOf(port));
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        server.startServer(new MemoryConfig(p));
        // Backlog 50, bound to the loopback address only.
        relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        relayPort = relay.getLocalPort();
        // The relay threads are daemons, so one left blocked in accept or read does not keep the
        // JVM alive.
        daemon(this::relay);
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The client ids connected now. */
    List<String> clients() {
        return server.listConnectedClients().stream().map(ClientDescriptor::getClientID).collect(Collectors.toList());
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "mqtt-relay");
        t.setDaemon(true);
        t.start();
    }

    private void relay() {
        try {
            // Every accepted client gets its own broker socket and two threads, one for each
            // direction. The loop ends only when close() shuts the listener and accept throws.
            while (true) {
                Socket client = relay.accept();
                Socket broker = new Socket(InetAddress.getLoopbackAddress(), port);
                daemon(() -> upstream(client, broker));
                daemon(() -> copy(broker, client));
            }
        } catch (IOException e) {
            // closed
        }
    }

    /** Passes the client's packets on one by one, noting each PUBACK (type 4: its 2-byte packet id). */
    private void upstream(Socket from, Socket to) {
        try (DataInputStream in = new DataInputStream(from.getInputStream()); OutputStream out = to.getOutputStream()) {
            while (true) {
                ByteArrayOutputStream packet = new ByteArrayOutputStream();
                // The first byte is the MQTT fixed header. Its high four bits give the packet
                // type.
                int type = in.readUnsignedByte();
                packet.write(type);
                int length = 0;
                // Decodes the MQTT remaining length, seven bits per byte, least significant group
                // first, continuing while bit 0x80 is set. For example, bytes 0xC1 0x02 give 0x41
                // + (2 << 7) = 65 + 256 = 321.
                for (int shift = 0;; shift += 7) {
                    int b = in.readUnsignedByte();
                    packet.write(b);
                    length |= (b & 0x7f) << shift;
                    if ((b & 0x80) == 0) {
                        break;
                    }
                }
                byte[] body = new byte[length];
                in.readFully(body);
                packet.write(body);
                // For a PUBACK (type 4), the body starts with the packet id in two big-endian
                // bytes. For example, 0x01 0x2C gives 300.
                if (type >> 4 == 4) {
                    pubAcks.add((body[0] & 0xff) << 8 | body[1] & 0xff);
                }
                // The packet is written only once it is complete, so the broker receives the bytes
                // in the same order and framing the client sent.
                out.write(packet.toByteArray());
                out.flush();
            }
        } catch (IOException e) {
            // Closing the broker side also ends the copy thread of the other direction.
            closeQuietly(to);
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            // Copies until end of stream or an error, then closes the receiving side so the pair
            // winds down.
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // either side closed
        }
        closeQuietly(to);
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }

    @Override
    public void close() throws IOException {
        // The relay is closed first, so no new client is paired with a broker that is stopping.
        relay.close();
        server.stopServer();
    }
}

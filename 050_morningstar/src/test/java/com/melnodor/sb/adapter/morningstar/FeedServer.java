/*
 * Serves one client at a time on an ephemeral loopback port and records what the client sends as
 * short text lines in a queue, which tests read with next(). A daemon thread reads each
 * length-prefixed little-endian packet, decodes control packets by code (command, function,
 * admin), and answers each command with a control reply numbered after it. Tests push data and
 * block packets built by data() and compressedBlock() through write(), which the reader thread
 * also uses for replies. The client field is shared between those threads, and drop() lets a test
 * end the connection while the server keeps accepting.
 */
package com.melnodor.sb.adapter.morningstar;

import com.melnodor.sb.adapter.morningstar.ipfeed.IPFeedControlReplyPacket;
import com.melnodor.sb.adapter.morningstar.ipfeed.IPFeedPacketHeader;
import com.melnodor.sb.adapter.morningstar.ipfeed.IPFeedTypes.TCPIP_PACKET_TYPE;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

/**
 * A loopback feed server speaking the folder's packet format: it reads the client's control packets (command,
 * function, admin), writes down what it got, answers commands with a reply packet, and sends the data and block
 * packets a test gives it.
 */
final class FeedServer implements AutoCloseable {
    /**
     * Port 0 picks a free port, read by tests through port(); the backlog is 5.
     */
    private final ServerSocket listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /**
     * Volatile because the reader thread sets it while test threads call write() and drop().
     */
    private volatile Socket client;

    FeedServer() throws IOException {
        Thread t = new Thread(this::serve, "feed-server");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return listener.getLocalPort();
    }

    private void serve() {
        while (!listener.isClosed()) {
            try (Socket s = listener.accept()) {
                client = s;
                DataInputStream in = new DataInputStream(s.getInputStream());
                while (true) {
                    byte[] sizeBytes = new byte[2];
                    in.readFully(sizeBytes);
                    // The top bit is masked off and the low 15 bits count the bytes after the
                    // 2-byte size field; a field of 12 reads 12 more bytes.
                    int size = (ByteBuffer.wrap(sizeBytes).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0x7FFF) + 2;
                    byte[] rest = new byte[size - 2];
                    in.readFully(rest);
                    ByteBuffer b = ByteBuffer.wrap(rest).order(ByteOrder.LITTLE_ENDIAN);
                    b.getShort(); // packet type: always control from a client
                    // The sequence number is read unsigned, so values above 2^31 stay positive.
                    long seq = b.getInt() & 0xFFFFFFFFL;
                    int code = b.getShort();
                    if (code == 1) { // command
                        // The command text runs to the end of the packet, less its terminating
                        // zero byte.
                        String command = new String(rest, b.position(), rest.length - b.position() - 1, StandardCharsets.US_ASCII);
                        received.add("command " + command);
                        IPFeedControlReplyPacket reply = new IPFeedControlReplyPacket();
                        reply.setPacketNumber(seq);
                        reply.setText("OK " + command);
                        // The reply carries the command's sequence number, so the client can match
                        // it.
                        write(reply.convertToByteBuffer().array());
                    } else if (code == 2) { // function
                        int function = b.getShort();
                        if (function == 2) { // initialize: max size, broadcast, compression, account
                            // Skips the 12 bytes of max size, broadcast and compression to reach
                            // the 20-byte account, whose zero padding trim() removes.
                            b.position(b.position() + 12);
                            byte[] account = new byte[20];
                            b.get(account);
                            received.add("initialize " + new String(account, StandardCharsets.US_ASCII).trim());
                        } else if (b.remaining() >= 8) {
                            received.add("function " + function + " " + b.getInt() + " " + b.getInt());
                        } else {
                            received.add("function " + function);
                        }
                    } else if (code == 3) {
                        received.add("admin " + b.getShort());
                    }
                }
            } catch (IOException e) {
                // End of stream, from the client closing or from drop(), ends this connection; the
                // outer loop accepts the next one until close().
                client = null;
            }
        }
    }

    /** The next thing the server received, within 10 seconds. */
    String next() throws InterruptedException {
        // Returns null when nothing arrives within the wait.
        return received.poll(10, TimeUnit.SECONDS);
    }

    /** Skips what was received until a line starting with the prefix comes. */
    String next(String prefix) throws InterruptedException {
        String s;
        // Discards lines until one starts with the prefix; returns null if the queue stays empty
        // for 10 seconds.
        while ((s = next()) != null && !s.startsWith(prefix)) {
        }
        return s;
    }

    /** Closes the connection to the client, as a server going away does; the client may connect again. */
    void drop() throws IOException {
        client.close();
    }

    /**
     * Synchronized so a reply from the reader thread and a data packet from a test never
     * interleave on the socket.
     */
    synchronized void write(byte[] packet) throws IOException {
        OutputStream out = client.getOutputStream();
        out.write(packet);
        out.flush();
    }

    /** A MarketSweeper data packet: message type, security type, exchange, symbol and fields (id, type, value). */
    static byte[] data(int messageType, int exchange, String symbol, Object... fields) {
        // Fields come as triples of id, type and value, so count is the number of triples.
        int count = fields.length / 3;
        ByteArrayOutputStream strings = new ByteArrayOutputStream();
        // Strings start after a 38-byte fixed part (6 bytes of type, security type, exchange and
        // count, plus a 32-byte symbol) and 11 bytes per field; two fields put them at 60.
        int stringsAt = 38 + 11 * count;
        // 256 extra bytes are the room for the string values.
        ByteBuffer body = ByteBuffer.allocate(stringsAt + 256).order(ByteOrder.LITTLE_ENDIAN);
        body.put((byte) messageType).put((byte) 1).putShort((short) exchange).putShort((short) count);
        byte[] sym = new byte[32];
        // The symbol is zero-padded to its 32-byte slot.
        System.arraycopy(symbol.getBytes(StandardCharsets.US_ASCII), 0, sym, 0, symbol.length());
        body.put(sym);
        for (int i = 0; i < count; ++i) {
            int type = (Integer) fields[3 * i + 1];
            Object value = fields[3 * i + 2];
            body.putShort(((Integer) fields[3 * i]).shortValue()).put((byte) type);
            ByteBuffer v = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            if (value instanceof Double) {
                v.putDouble((Double) value);
            } else if (value instanceof Long) {
                v.putLong((Long) value);
            } else if (value instanceof Integer) {
                v.putInt((Integer) value);
            } else { // a string: its offset in the body
                // A string's 8-byte slot holds its offset within the body; the text itself is
                // appended zero-terminated to the strings area.
                v.putInt(stringsAt + strings.size());
                strings.writeBytes(((String) value).getBytes(StandardCharsets.US_ASCII));
                strings.write(0);
            }
            body.put(v.array());
        }
        body.put(strings.toByteArray());
        // The body is cut to the bytes written before the header is added.
        return packet(TCPIP_PACKET_TYPE.DATA, false, java.util.Arrays.copyOf(body.array(), body.position()));
    }

    /** A block packet of the given packets, zlib-compressed. */
    static byte[] compressedBlock(byte[]... packets) {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // The packet count goes first as a little-endian 16-bit value, then the packets back to
        // back.
        plain.write(packets.length & 0xFF);
        plain.write(packets.length >> 8);
        for (byte[] p : packets) {
            plain.writeBytes(p);
        }
        Deflater deflater = new Deflater();
        deflater.setInput(plain.toByteArray());
        deflater.finish();
        // The compressed bytes must fit in 32767, the most the 15-bit size field can express.
        byte[] out = new byte[32767];
        int n = deflater.deflate(out);
        return packet(TCPIP_PACKET_TYPE.BLOCK, true, java.util.Arrays.copyOf(out, n));
    }

    private static byte[] packet(TCPIP_PACKET_TYPE type, boolean compressed, byte[] body) {
        ByteBuffer b = ByteBuffer.allocate(IPFeedPacketHeader.PACKET_HEADER_SIZE + body.length).order(ByteOrder.LITTLE_ENDIAN);
        // The size field leaves out PACKET_PADDING, and the compression flag is ORed into it for
        // block packets.
        int size = IPFeedPacketHeader.PACKET_HEADER_SIZE + body.length - IPFeedPacketHeader.PACKET_PADDING;
        b.putShort((short) (compressed ? size | IPFeedPacketHeader.COMPRESSION_ENABLED_BITMASK : size));
        // Every packet built here carries packet number 1.
        b.putShort(type.value()).putInt(1).put(body);
        return b.array();
    }

    @Override
    public void close() throws IOException {
        // Closing the listener makes accept() throw, which ends the reader loop.
        listener.close();
        Socket s = client;
        if (s != null) {
            s.close();
        }
    }
}

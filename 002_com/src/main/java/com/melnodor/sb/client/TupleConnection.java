/*
 * Maintains one client connection to a server URI, sending serialized tuples and receiving packets
 * over it. open() builds the I/O handler and runs an HTTP-style handshake that sets the byte order
 * and swaps HELLO packets. Subscriptions go through an XML-RPC admin object, and the first
 * subscription starts a daemon DequeueThread that reads packets and passes results to the owning
 * TupleConnections. When a failure happens in HA mode and close() has not been called, a
 * Reconnector thread keeps reopening and resubscribing. Most state is guarded by lock, the dequeue
 * thread field by dequeueThreadLock, and the volatile _die flag tells both background threads to
 * stop.
 */
package com.melnodor.sb.client;

import com.melnodor.sb.Constants;
import com.melnodor.sb.ControlStream;
import com.melnodor.sb.HATupleFields;
import com.melnodor.sb.SBUtils;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.packet.HelloPacket;
import com.melnodor.sb.client.packet.Protocol;
import com.melnodor.sb.client.packet.TuplePacket;
import com.melnodor.sb.client.packet.TypedPacket;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ClosedSelectorException;
import java.util.List;

public class TupleConnection {
    /**
     * Charset for the text handshake request written by writeString.
     */
    private static final String ENCODING = "US-ASCII";
    public static final String INTERNAL_CONTROL_STREAM_NAME =  "_internal_control";
    /**
     * Logical name of the internal control subscription; subscribe and unsubscribe reject it when
     * a caller passes it.
     */
    public static final String INTERNAL_CONTROL_STREAM = "system._internal_control";

    /**
     * Smallest capacity EnqueueBuffer allocates on its first use.
     */
    private final int writeBufSize;

    /**
     * Non-null while a reconnect thread exists; enqueue refuses to write while it is set, and the
     * thread clears it itself when it ends.
     */
    private Reconnector _reconnector;
    /**
     * Set only after a successful handshake in open and cleared by close, which also reports the
     * disconnect just once.
     */
    private boolean _connected;
    private DequeueThread dequeueThread;
    private final Object dequeueThreadLock = new Object();
    /**
     * Growable byte buffer that collects serialized tuples and writes them through the enclosing
     * connection; it takes the connection's byte order at the moment it is allocated or grown.
     */
    public class EnqueueBuffer {
        private ByteBuffer tupleBuffer;
        private EnqueueBuffer(){}
        // write out the buffer
        public void writeBuffer() throws IOException, SocketTimeoutException {
            // A buffer that was never appended to is never allocated, so there is nothing to send.
            // The flip limits the write to the bytes appended so far.
            if(this.tupleBuffer != null) {
                this.tupleBuffer.flip();
                write(this.tupleBuffer);
            }
        }
        /* resets the enqueuer for a new set of tuples */
        public void reset() {
            // Clearing keeps the allocated capacity, so one buffer is reused batch after batch.
            if(this.tupleBuffer != null) {
                this.tupleBuffer.clear();
            }
        }
        /* append bytes to end of buffer */
        public void append(byte[] buf, int offset, int size) {
            // checkSize may swap in a larger buffer, so the put has to go through the field and
            // not through a saved reference.
            checkSize(size);
            this.tupleBuffer.put(buf, offset, size);
        }
        // ensure that we have enough size
        private ByteBuffer checkSize(final int bytesToAdd) {
            // The first call allocates max(bytesToAdd, writeBufSize), so with writeBufSize 8192 a
            // 100-byte append gets 8192 bytes. When space runs out, the new capacity is (used +
            // needed) × 1.5: with 8000 used and 500 needed it becomes 12750, and the 8000 bytes
            // are copied over.
            ByteBuffer buffer;
            if((buffer = tupleBuffer) == null) {
                return tupleBuffer = ByteBuffer.allocate(
                    Math.max(bytesToAdd, writeBufSize)).order(byteOrder);
            }
            if(buffer.remaining() < bytesToAdd) {
                // grow to one and a half times the required size and copy over the used bytes
                int usedBytesCount = buffer.capacity() - buffer.remaining();
                ByteBuffer newBuf = ByteBuffer.allocate(
                    (int)((usedBytesCount + bytesToAdd) * 1.5)).order(byteOrder);
                // Flipping makes put copy exactly the bytes 0..position into the new buffer,
                // leaving newBuf positioned right after them.
                buffer.flip();
                return tupleBuffer = newBuf.put(buffer);
            }
            return buffer;
        }
        /**
         * Returns a buffer with at least bytesToAdd bytes remaining for callers that write into it
         * directly. Use the returned reference, since growth replaces the old one.
         */
        public ByteBuffer reserveSpace(final int bytesToAdd) {
            return checkSize(bytesToAdd);
        }
    }
    /**
     * Guards the connection state, the I/O handler, the reconnector field and the admin calls.
     */
    private final Object lock = new Object();

    private StreamBaseURI _uri;
    private StreamBaseClient _client;
    private TupleConnections _connections;
    private long _timeout;
    /**
     * Starts as native order. The handshake replaces it with the order the server announces and
     * re-orders readBuffer to match.
     */
    private ByteOrder byteOrder = ByteOrder.nativeOrder();
    /**
     * Kept in read mode: the bytes between position and limit are received data not yet consumed.
     */
    private ByteBuffer readBuffer;
    // Collects serialized tuples before they are written to the connection.
    private final EnqueueBuffer enqueueBuffer = new EnqueueBuffer();
    private boolean _haModeOn;

    private XmlRpcAdmin _admin;
    private final long _reconnect_sleep;
    /**
     * Read by the dequeue and reconnect threads outside the lock. Once close() sets it, both loops
     * end.
     */
    private volatile boolean _die = false;
    /**
     * Stays zero until the server sends a heartbeat control tuple. While it is zero, reads wait
     * with timeout 0 instead of using the quiescent limit.
     */
    private int _client_heartbeat_interval;
    /**
     * Quiescent limit in milliseconds, taken from the constructor and changeable through
     * setQuiescentLimit.
     */
    private long _client_heartbeat_limit;
    private TupleIO _ioHandler = null;


    /**
     * Only sets up buffers and the admin client; nothing connects until open() is called.
     */
    TupleConnection(StreamBaseURI uri,
                    StreamBaseClient client,
                    TupleConnections connections,
                    long timeout,
                    long HearBeatTimeout,
                    boolean haModeOn)
    throws StreamBaseException {

        final int readBufSize = client.getClientProperties().READ_BUF_SIZE;
        writeBufSize = client.getClientProperties().WRITE_BUF_SIZE;
        _reconnect_sleep = client.getClientProperties().RECONNECT_SLEEP;
        _client_heartbeat_limit = HearBeatTimeout;
        _uri = uri;
        _client = client;
        _connections = connections;
        _timeout = timeout;

        this.readBuffer = ByteBuffer.allocate(readBufSize).order(byteOrder);
        // With the limit at 0 the buffer holds no unread bytes, so the first readChar or
        // readExpectedAmount goes to the handler for data.
        readBuffer.clear();
        readBuffer.position(0);
        readBuffer.limit(0);

        _haModeOn = haModeOn;
        _admin = new XmlRpcAdmin(_uri);
        _admin.setTimeout(timeout);
    }


    public EnqueueBuffer getEnqueueBuffer() {
        return enqueueBuffer;
    }

    // package visible
    boolean open() throws StreamBaseException {
        Msg.debug("open: isSSL? " + _uri.isSSL());
        synchronized (lock) {
            try {
                _ioHandler = TupleIOFactory.makeTupleIO(
                                                _uri,
                                                _timeout,
                                                _client_heartbeat_limit,
                                                _haModeOn);
                handshake();
                _connected = true;
                _connections.tupleConnectionConnected(_uri);
                return true;
            } catch (Exception e) {
                if (closeAndReconnect())
                    return false;
                throw new ClientConnectException(_uri + ": " + e.getMessage(), e);
            }
        }
    }

    // package visible
    void close() {
        // Closing from outside is permanent: it sets _die so the background threads stop.
        close(true);
    }

    /**
     * Passing false closes the socket but leaves _die alone, so the dequeue and reconnect threads
     * may keep going; this is the path used for failures that may reconnect.
     */
    private void close(boolean setDieFlag) {
        synchronized (lock) {
            if (setDieFlag)
                _die = true;

            if (_connected)
                _connections.tupleConnectionDisconnected(_uri);
            _connected = false;
            if (_ioHandler != null) {
                try {
                    _ioHandler.close();
                } catch (IOException e) {
                    Msg.error(e);
                }
                _ioHandler = null;
            }
        }

        // The join runs after the lock is released, because the reconnector takes lock both in its
        // loop and when it exits.
        if (_die) {
            Thread reconnector = _reconnector;
            if (reconnector != null)
                Util.join(reconnector);
        }
    }

    public boolean isConnected() {
        return _connected;
    }

    public StreamBaseURI getURI() {
        return _uri;
    }

    public ByteOrder getByteOrder() {
        return byteOrder;
    }

    /**
     * Package private.
     * Writes the serialized tuples in the buffer to the connection.
     *
     * @param buffer a serialized tuple buffer
     * @return true if the buffer was written or held no tuples, false if a
     *         reconnect is in progress or was started
     */
    boolean enqueue(StreamProperties props,
                    StreamBaseClient.SerializedTupleBuffer buffer) throws StreamBaseException {
        // Returns false without writing while a reconnect runs, so the caller can keep the tuples.
        // An I/O error starts a reconnect in HA mode and returns false; without HA it is rethrown.
        // A NullPointerException is handled the same way, since close() nulls _ioHandler and a
        // write after close dereferences it.
        synchronized (lock)
        {
            if (_reconnector != null)
                return false;

            /* dont bother sending this data if there are no tuples to enqueue! */
            if (buffer.currentSize() == 0)
                return true;

            try {
                TuplePacket.writePacket(props, buffer, this);
                return true;
            }
            catch(NullPointerException t) {
                if (!closeAndReconnect())
                    throw t;
                return false;
            }
            catch (IOException t) {
                if (!closeAndReconnect())
                    throw new StreamBaseException(t);
                return false;
            }
        }        
    }

    /**
     * @param timeoutMS number of milliseconds without messages the connection will wait before
     * treating the connection as lost. It must be at least two times the server's heart beat interval.
     */
    public void setQuiescentLimit(long timeoutMS) throws StreamBaseException{
        // With a heart beat of 5000 ms the smallest accepted limit is 10000. While no heart beat
        // is known (0), any limit of zero or more is accepted.
        if (timeoutMS < (2 * _client_heartbeat_interval)) {
            throw new StreamBaseException("Requested quiescent limit of " + timeoutMS +
                                          " is not at least two times the heart beat of " +
                                          _client_heartbeat_interval);
        }
        _client_heartbeat_limit = timeoutMS;
    }
    public long getQuiescentLimit() {
        return _client_heartbeat_limit;
    }

    public long getServerHeartBeat() {
        return _client_heartbeat_interval;
    }


    private void writeString(String s) throws IOException{
        // The request is plain ASCII bytes, so the byte order set here does not change the data
        // sent.
        ByteBuffer buf = ByteBuffer.wrap(s.getBytes(ENCODING)).order(byteOrder);
        write(buf); 
    }

    private void write(ByteBuffer buf) throws IOException, SocketTimeoutException {
        if (Msg.debug2())
            Msg.debug2("Writing {0} bytes", buf);
        // Blocks until the whole buffer is written. Throws NullPointerException when the
        // connection has been closed, because _ioHandler is null then.
        _ioHandler.writeFully(buf);
    }

    private char readChar() throws IOException {
        // Refills only once every buffered byte has been used, waiting up to the quiescent limit
        // after a heart beat is known and with timeout 0 before that. A negative read count ends
        // the stream.
        while (!readBuffer.hasRemaining()) {
            readBuffer.clear();
            long timeout = 0 ;
            if (_client_heartbeat_interval != 0)
                timeout = _client_heartbeat_limit;
            if (_ioHandler.read(readBuffer, timeout) < 0)
                throw new EOFException("Unexpected EOF on read");
        }
        return (char)readBuffer.get();
    }

    /**
     * Guaranteed to read the amount requested, or else throw an EOFException.
     * @throws IOException
     * @throws EOFException
     * @throws NullPointerException
     */
    public void readExpectedAmount(byte[] buf, int amount)
    throws IOException, EOFException, NullPointerException {

        // Takes what readBuffer already holds first and then reads more. For 100 bytes with 30
        // buffered, it copies 30 and then reads until the other 70 have been copied on later
        // passes.
        int position = 0;
        if (Msg.debug2())
            Msg.debug2("readExpectedAmount: {0} buf {1}", amount, readBuffer);            

        while (position < amount) {
            // Checked on every pass so a closed handler fails here and does not wait in read.
            _ioHandler.checkOpen();
            // see how much we can give them from the underlying buffer
            int amountToCopyFromBuffer = Math.min(amount - position, readBuffer.remaining());
            readBuffer.get(buf, position, amountToCopyFromBuffer);
            position += amountToCopyFromBuffer;

            // if we need more, read from the socket
            if (position < amount) {
                long timeout = 0;
                if (_client_heartbeat_interval != 0)
                    timeout = _client_heartbeat_limit;
                if (_ioHandler.read(readBuffer, timeout) < 0)
                    throw new EOFException("Unexpected EOF on read");

            }
        }
    }

    /**
     * Makes sure the dequeue thread is running, then subscribes through the admin client unless HA
     * mode is on and the connection is down, in which case it returns null. Element 0 of the reply
     * is parsed as stream properties in the connection's byte order, and the caller's schema is
     * put back as the inner schema.
     */
    private StreamProperties subscribeInternal(StreamProperties props,
                                               String logicalstream,
                                               String predicate) throws StreamBaseException {
        synchronized (lock) {
            startDequeueThread();
            if (_connected || !_haModeOn) {
                List<?> response = _admin.subscribe(props.getQualifiedName(),
                                                    logicalstream,
                                                    predicate);
                StreamProperties newProps = SBUtils.newStreamProperties((String)response.get(0),
                                                                        byteOrder);
                newProps.replaceInnerSchema(props.getSchema());
                return newProps;
            }
            else
                return null;
        }
    }

    public StreamProperties subscribeInternalControl() throws StreamBaseException {
        // Subscribes to system.control under the internal logical name with an empty predicate.
        return
            subscribeInternal(_client.getStreamProperties("system.control"),
                              INTERNAL_CONTROL_STREAM,
                              "");
    }

    StreamProperties subscribe(StreamProperties props,
                               String logicalstream,
                               String predicate) throws StreamBaseException
    {

        // The internal control name is reserved, so callers cannot subscribe to it directly.
        if (INTERNAL_CONTROL_STREAM.equals(logicalstream)) {
            throw new StreamBaseException(Msg.format("Invalid Operation: {0} is for internal use only", logicalstream));
        }
        synchronized (lock) {
            // The internal control stream is subscribed first when this is the client's first
            // subscription and HA or a quiescent limit is in use, or when the caller asks for
            // system.control itself. It is cached only when the subscribe returned properties,
            // which it does not in HA mode while disconnected.
            if (( (_client.getSubscribedStreams().isEmpty())&& (_haModeOn || _client_heartbeat_limit != 0) )|| 
                "system.control".equals(props.getName())) {
                StreamProperties internalControlProp = subscribeInternalControl();
                if (internalControlProp != null) {
                    _client.addStreamPropertiesCache(INTERNAL_CONTROL_STREAM, internalControlProp);
                }
            }
            return subscribeInternal(props, logicalstream, predicate);
        }
    }

    /**
     * Replays every subscription after a reconnect, adding the internal control stream under the
     * same HA or heartbeat rule, then each recorded entry with its logical name and predicate.
     */
    void subscribeAll() throws StreamBaseException {
        synchronized (lock) {
            if ((!_client.getSubscribedStreams().isEmpty())&& (_haModeOn || _client_heartbeat_limit != 0)) {
                subscribeInternalControl();
            }

            for (StreamBaseClient.SubscriptionEntry entry : _client.getSubscribedStreams().values()) {
                subscribeInternal(entry._props, entry._logicalName, entry._predicate);
            }
        }
    }

    void unsubscribe(StreamProperties props, String logicalstream)
    throws StreamBaseException {
        if (INTERNAL_CONTROL_STREAM.equals(logicalstream)) {
            throw new StreamBaseException(
                Msg.format("InvalidOperation: {0} is for internal use only", logicalstream));
        }
        synchronized (lock) {

            // In HA mode while disconnected the server-side unsubscribe is skipped; the subscribe
            // replay after a reconnect reads the client's own list.
            if (_connected || !_haModeOn) {
                _admin.unsubscribe(props.getQualifiedName(), logicalstream);
            }
        }
    }

    /**
     * Sends a request line of the form "X-SB /<container> HTTP/1.0" with optional Basic
     * authorization and the protocol version, then reads the reply headers. 403 means an
     * authentication failure, 302 a cluster redirect, and any other status except 200 a failure. A
     * reply header marker selects little- or big-endian order. Then HELLO packets are exchanged
     * and the server's connection id is stored on the client and the admin. Every failure path
     * calls closeAndReconnect before rethrowing.
     */
    private void handshake() throws StreamBaseException {
        try {
            String authString = _uri.getBasicAuthenticationString();
            StringBuilder request = new StringBuilder();
            request.append("X-SB /");
            request.append(_uri.getContainer());
            request.append(" HTTP/1.0\r\n");
            if (authString != null) {
                request.append("Authorization: Basic ").append(authString).append("\r\n");
            }
            request.append("protocol: ").append(String.valueOf(Protocol.PROTOCOL_VERSION)).append("\r\n");
            request.append("\r\n");
            writeString(request.toString());

            Msg.debug("reading HTTP header");
            StringBuilder data = new StringBuilder(4096);
            // Reads one char at a time until the blank line "\r\n\r\n". Bytes already received
            // past it stay in readBuffer for the packet reads that follow.
            while(true) {
                int ch = readChar();
                if(ch == -1) throw new NetworkException("Unable to read HTTP headers");
                data.append((char)ch);
                if(data.length() >= 4 && data.substring(data.length()-4).equals("\r\n\r\n")) {
                    break;
                }
            }
            Msg.debug("got HTTP header");
            String firstLine = data.substring(0, data.indexOf("\r"));
            // A status line such as "HTTP/1.0 200 OK" splits into tokens whose second element,
            // "200", is the status code.
            String tokens[] = firstLine.split(" ");
            Msg.debug("read: " + firstLine);

            int statusCode;
            if(tokens.length < 2) {
                throw new ProtocolException("Invalid HTTP status line \"" +
                                            firstLine + "\"");
            }
            try {
            statusCode = Integer.parseInt(tokens[1]);
          }catch(NumberFormatException e) {
                throw new ProtocolException("Invalid HTTP status line \"" +
                        firstLine + "\"", e);
          }
            if(statusCode == 403) {
                throw new NetworkException("Authentication failure");
            }
            if(statusCode == 302) {
                throw new ClusterRedirectException("Redirect to cluster");
            }
            if(statusCode != 200) {
                throw new NetworkException("HTTP failure: " + firstLine);
            }

            // HTTP Handshake Succeeded.  Negotiate byte-ordering
            if(data.indexOf("x-streambase-little-protocol") > 0)
                this.byteOrder = ByteOrder.LITTLE_ENDIAN;
            else if(data.indexOf("x-streambase-big-protocol") > 0)
                this.byteOrder = ByteOrder.BIG_ENDIAN;
            else
                throw new Exception("Unable to determine tuple protocol byte order");
            // Binary reads from here on depend on this order, so readBuffer must be re-ordered
            // before the HELLO packet is read.
            readBuffer.order(byteOrder);
        } catch (StreamBaseException e) {
            closeAndReconnect();
            throw e;
        } catch (Exception e) {
            closeAndReconnect();
            throw new NetworkException(e);
        }
        
        HelloPacket hello = new HelloPacket(_client.getConnectionID(), this.byteOrder);
        TypedPacket response = null;
        try {
            hello.write(this);
            Msg.debug("Reading server's hello packet...");
            response = Protocol.readPacket(this);
            // packet type 1 is the HELLO packet
            if(response.getType() != 1) {
                throw new StreamBaseException(
                    "Unexpected Packet Type.  Expecting: 1 got: " + response.getType());
            }
            Msg.debug("got HELLO packet from server");
            // The server's HELLO supplies the connection id, which the client and the admin use
            // from then on.
            _client.setConnectionID((((HelloPacket)response).getConnectionID()));
            this._admin.setConnectionID(_client.getConnectionID());
            Constants.LeadershipStatus leadershipStatus =
                Constants.LeadershipStatus.decode(((HelloPacket)response).getLeadershipStatus());

            Msg.debug("Finished handshake: connection id: " +
                      _client.getConnectionID() + " leadership status: " +
                      leadershipStatus);
        }
        catch (IOException e) {
            closeAndReconnect();
            throw new NetworkException("Unable to do Initial Handshake", e);
        }
        catch (StreamBaseException e) {
            closeAndReconnect();
            throw e;
        }
    }

    /**
     * Closes without setting _die. In HA mode while not dying it starts at most one Reconnector
     * and returns true to tell the caller the failure is handled. Otherwise it returns false and
     * the caller reports the error.
     */
    private boolean closeAndReconnect() {
        close(false);
        synchronized (lock) {
            if (_haModeOn && !_die) {
                if (_reconnector == null) {
                    _reconnector = new Reconnector();
                    _reconnector.start();
                }
                return true;
            }
            else
                return false;
        }
    }

    private void startDequeueThread() throws StreamBaseException {
        synchronized (dequeueThreadLock) {
            // Allows at most one dequeue thread at a time, and none when the client property turns
            // it off. The thread clears the field when it ends, so a later subscribe can start a
            // new one.
            if (dequeueThread == null && !ClientProperties.TUPLE_CONNECTION_NO_DEQUEUE_THREAD) {
                dequeueThread = new DequeueThread();
                dequeueThread.start();
            }
        }
    }

    /* This thread is responsible for accepting tuples as they show up.  */
    private class DequeueThread extends Thread {
        DequeueThread() throws StreamBaseException {
            setDaemon(true);
        }

        @Override
        public void run() {
            dequeueThreadTop:
            while(!_die) {
                InternalDequeueResult dequeueResult;
                boolean doAdd = true;
                boolean gotException = false;
                try {
                    TypedPacket packet = Protocol.readPacket(TupleConnection.this);
                    // A null packet is treated like end of stream: it produces the same result
                    // code as the HA/EOF case below.
                    if(packet == null)
                    {
                        gotException = true;
                        dequeueResult = new InternalDequeueResult(2);
                    } else {
                        switch(packet.getType()) {
                            // tuple packet
                            case 5:
                                TuplePacket tuple_packet = (TuplePacket) packet;
                                dequeueResult = tuple_packet.packedToDequeueResult(TupleConnection.this);
                                if (dequeueResult.isLogicalControlStreamMessage()) {
                                    doAdd = false;
                                    handleControlStreamMessage(dequeueResult);
                                }
                                break;
                            default:
                                throw new StreamBaseException(
                                    "Unexpected Packet Type in dequeue: " + packet.getType());
                        }
                    }
                } catch (ClosedSelectorException e) {
                    Msg.debug(e);
                    dequeueResult = new InternalDequeueResult(e, getURI(),
                                                              Constants.LeadershipStatus.LEADER);
                    gotException = true;
                } catch (SocketTimeoutException e) {
                    Msg.debug(e);
                    gotException = true;
                    dequeueResult = new InternalDequeueResult(e, getURI(),
                                                              Constants.LeadershipStatus.LEADER);
                } catch(IOException e) {
                    Msg.debug(e);
                    gotException = true;
                    // In HA mode, or on a plain EOF, the caller gets result code 2 and not the
                    // exception, so a reconnect can go ahead without reporting an error.
                    if(_haModeOn || PlatformWorkarounds.isEOFException(e)) {
                        dequeueResult = new InternalDequeueResult(2);
                    }
                    else {
                        dequeueResult = new InternalDequeueResult(e, getURI(),
                                                                  Constants.LeadershipStatus.LEADER);
                    }
                }
                catch(StreamBaseException e) {
                    Msg.debug(e);
                    dequeueResult = new InternalDequeueResult(
                        e, getURI(), Constants.LeadershipStatus.LEADER);
                    gotException = true;
                }
                catch(NullPointerException e) {
                    Msg.debug(e);
                    gotException = true;
                    dequeueResult = new InternalDequeueResult(
                        new ClosedSelectorException(),
                        getURI(), Constants.LeadershipStatus.LEADER);
                }
                // last ditch, handle any programming errors
                catch (Throwable t) {
                    Msg.error("Dequeue Thread caught unrecoverable exception: {0}", t);
                    Msg.error(t);
                    gotException = true;
                    break dequeueThreadTop;
                }
                try {
                    // Without HA this sets _die, so closeAndReconnect below returns false and the
                    // loop condition also ends the thread.
                    if (gotException)
                        close(!_haModeOn);
                    if (doAdd && !_connections.addDequeuedTuples(dequeueResult))
                        break dequeueThreadTop;
                }
                catch (InterruptedException exception) {
                    break dequeueThreadTop;
                }

                if (gotException) {
                    closeAndReconnect();
                    break dequeueThreadTop;
                }
            }
            synchronized(dequeueThreadLock) {
                // Clears the field only if this thread is still the registered one.
                if(dequeueThread == this) {
                    dequeueThread = null;
                } else {
                    Msg.info("Multiple DequeueThreads? dequeueThread={0}, this = {1}",
                             dequeueThread, this);
                    assert false;
                }
            }
        }

        /**
         * HA tuples pass the new leadership status to TupleConnections. HEARTBEAT tuples carry the
         * server interval in the ID field, and it is applied only when a quiescent limit is set.
         * If the limit is under twice the interval (limit 10000 with interval 6000 gives 10000 <
         * 12000), a warning is logged and the interval goes back to 0, which turns read timeouts
         * off.
         */
        private void handleControlStreamMessage(InternalDequeueResult dequeueResult) throws StreamBaseException {
            for (Tuple controlTuple : dequeueResult) {
                String subsystem = controlTuple.getString(ControlStream.SUBSYSTEM_FIELD);
                if(subsystem.equals(ControlStream.Subsystems.HA.toString())) {
                    _connections.processLeadershipStatusChange(TupleConnection.this,
                                                               new HATupleFields(controlTuple).getLeadershipStatus());
                }
                else if(subsystem.equals(ControlStream.Subsystems.HEARTBEAT.toString())) {
                    int interval = controlTuple.getInt(ControlStream.ID_FIELD);
                    if (!(_client_heartbeat_limit == 0) &&
                        interval != _client_heartbeat_interval) {
                        Msg.debug("Changing client heart beat interval from " +
                                  Integer.toString(_client_heartbeat_interval)
                                  + " to " + Integer.toString(interval));
                        
                        _client_heartbeat_interval = interval;
                        if (_client_heartbeat_limit < (2 * _client_heartbeat_interval)) {
                            Msg.warn("The configured quiescent limit is " +
                                     _client_heartbeat_limit + " but the server heart beat interval is " +
                                     _client_heartbeat_interval +
                                     ". The quiescent limit must be at least 2 times the heart beat.");
                            _client_heartbeat_interval = 0;
                        }
                    }
                }
            }
        }



    }

    /**
     * Waits one second, then tries open() and subscribeAll() under lock until one succeeds or _die
     * is set, sleeping _reconnect_sleep between tries. Unexpected Throwables stop retrying. On
     * exit it clears _reconnector if it is still the registered thread.
     */
    class Reconnector extends Thread {

        Reconnector() { setDaemon(true); }

        private String getConnectionID() {
            // Gives a readable id for the debug log lines; it is null before any HELLO has been
            // received.
            byte[] connId = _client.getConnectionID();
            if (connId == null)
                return "(no connection id)";
            return Util.toHexString(connId);
        }

        @Override
        public void run() {
            setName(this.getClass().getCanonicalName());
            Util.sleep(1000);
            while(!_die) {
                Msg.debug("reconnector: {0}: {1}", getConnectionID(), TupleConnection.this._uri);
                try {
                    // Holding lock across open and subscribeAll keeps other lock users waiting
                    // until the reconnect attempt has finished.
                    synchronized (lock) {
                        if(_die)
                            break;
                        if(open()) {
                            subscribeAll();
                            break;
                        }
                    }
                }
                catch(NullPointerException t) {
                    // A failed attempt closes without setting _die, so the loop continues after
                    // the sleep.
                    close(false);
                    Msg.debug2(t);
                    Msg.debug2("reconnector: {0}: {1} NPE", getConnectionID(), _uri);
                }
                catch(StreamBaseException t) {
                    close(false);
                    Msg.debug2(t);
                    Msg.debug2("reconnector: {0}: {1}: {2}", getConnectionID(), _uri, t);
                }
                catch (Throwable t) {
                    close(false);
                    Msg.debug2(t);
                    Msg.debug2("reconnector: {0}: {1}: {2}", getConnectionID(), _uri, t);
                    break;
                }
                Util.sleep(_reconnect_sleep);
            }
            Msg.debug("reconnector: connected: {0}: {1}: {2}", String.valueOf(_connected), getConnectionID(), _uri);
            synchronized (lock) {
                if (_reconnector == this) {
                    _reconnector = null;
                } else {
                    Msg.info("Multiple Reconnectors? _reconnector={0}, this = {1}", _reconnector, this);
                    assert false;
                }
            }
        }
    }

    public StreamBaseClient getClient() {
        return _client;
    }


}

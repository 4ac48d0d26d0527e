/*
 * Tracks which stream properties use which server connection. Streams that resolve to the same
 * host and port share one TupleConnection, found through a map keyed by address. Results passed to
 * addDequeuedTuples go into a queue bounded both by item count and by total tuple count. dequeue
 * and canDequeue drain that queue, with canDequeue caching one result for the next dequeue. The
 * set of connected URIs decides when dequeue reports the connections as closed. close sets a
 * shared flag, wakes blocked producers and closes every registered connection.
 */
package com.melnodor.sb.client;

import com.melnodor.sb.Constants;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.util.BlockingQueue;
import com.melnodor.sb.util.Msg;

import java.nio.ByteOrder;
import java.nio.channels.ClosedSelectorException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tracks the TupleConnection used by each stream, along with an input queue for all tuples
 * destined for the client.
 */
class TupleConnections {
    /**
     * Wraps BlockingQueue with a second limit on the sum of tuple counts across queued items,
     * using this object's monitor to block and wake producers.
     */
    private class TupleQueue {
        final BlockingQueue<DequeueResult> _q;
        /**
         * Sum of getTupleCount over items pushed and not yet popped, guarded by this object's
         * monitor.
         */
        int _tupleCount = 0;
        final int _maxTupleCount;

        TupleQueue(int maxQueueSize, int maxTupleCount) {
            _q = new BlockingQueue<DequeueResult>(maxQueueSize);
            _maxTupleCount = maxTupleCount;
        }

        /**
         * Wakes every push blocked on the tuple count. Their wait loops exit because the outer
         * close sets _closed before calling this.
         */
        void close() {
            synchronized (this) {
                _q.close();
                notifyAll();
            }
        }

        int size() {
            return _q.size();
        }

        /**
         * The tuple count is subtracted only after an item is actually taken, and one waiting
         * producer is woken to recheck its limit.
         */
        DequeueResult pop(int timeoutMS) throws InterruptedException {
            DequeueResult item = _q.pop(timeoutMS);
            if (item != null) {
                synchronized (this) {
                    _tupleCount -= item.getTupleCount();
                    notify();
                }
            }
            return item;
        }

        boolean push(DequeueResult item) throws InterruptedException {
            if (item != null) {
                synchronized (this) {
                    // A packet larger than the whole limit could never fit, so it waits only until
                    // the queue holds no tuples and then enters alone: with max 100 and a
                    // 150-tuple packet, it waits until the count is 0 and leaves it at 150.
                    if (item.getTupleCount() > _maxTupleCount) {
                        while (_tupleCount > 0 && ! _closed) {
                            if (Msg.debug()) {
                                Msg.debug("Packet too big, dequeue waiting: current count: {0} packet: {1}",
                                                               String.valueOf(_tupleCount), String.valueOf(item.getTupleCount()));
                            }
                            wait();
                        }
                    } else {
                        // Normal case: with max 100 and count 80, a 30-tuple packet waits because
                        // 110 > 100; after a pop of 20 the count is 60 and 90 fits.
                        while (_tupleCount + item.getTupleCount() > _maxTupleCount && ! _closed) {
                            if (Msg.debug()) {
                                Msg.debug("Too many tuples, dequeue waiting: current count: {0} packet: {1}",
                                                               String.valueOf(_tupleCount), String.valueOf(item.getTupleCount()));
                            }
                            wait();
                        }
                    }
                    // The count is reserved before the item reaches the underlying queue, and a
                    // null item is passed through without touching the count.
                    _tupleCount += item.getTupleCount();
                }
            }
            return _q.push(item);
        }
    }

    /**
     * Copy-on-write list: addConnectionEntry replaces it wholesale under the map lock, so readers
     * such as hasConnection iterate a snapshot without locking.
     */
    private volatile List<StreamTupleConnection> _connections = Collections.emptyList();
    /**
     * Keyed by host with the port appended directly, with no separator, unlike the host:port keys
     * in _connected_uris.
     */
    private Map<String, TupleConnection> _connectionsByAddress = Collections.synchronizedMap(new HashMap<String, TupleConnection>());
    private final TupleQueue _dequeueQ;
    /**
     * A result already taken by canDequeue, handed out by the next dequeue call; neither method
     * synchronizes on it.
     */
    private DequeueResult _lastDequeueResult = null;
    private StreamBaseClient _client;
    private boolean _haModeOn;
    /**
     * Host:port strings of connections that reported connected; when empty and the queue is
     * drained, dequeue treats the connections as closed.
     */
    private Set<String> _connected_uris = Collections.synchronizedSet(new HashSet<String>());
    private ByteOrder _byte_order;
    private final long    _tuple_connection_timeout;
    private long          _client_heartbeat_limit;
    /**
     * Once setQuiescentLimit has run, new connections subscribe to internal control while the
     * client has no subscribed streams.
     */
    private boolean       _client_heartbeat_limit_set = false;
    private volatile boolean _closed = false;

    TupleConnections(StreamBaseClient client, boolean haModeOn, ByteOrder byte_order) {
        _client = client;
        _haModeOn = haModeOn;
        _byte_order = byte_order;
        _tuple_connection_timeout = client.getClientProperties().TUPLE_CONNECTION_TIMEOUT;
        _dequeueQ = new TupleQueue(client.getClientProperties().MAX_QUEUE_SIZE,
				   client.getClientProperties().MAX_TUPLES_IN_QUEUE);
        _client_heartbeat_limit = client.getClientProperties().TUPLE_CONNECTION_QUIESCENT_LIMIT;
    }

    /**
     * Associate an additional StreamProperties with an existing TupleConnection, or create
     * a new one and associate with a new StreamPropertiesObj
     */
    void addConnection(StreamBaseURI uri, StreamProperties props) throws StreamBaseException {
        // The whole lookup-or-create runs under the map lock so two callers for one address cannot
        // open two connections.
        synchronized (_connectionsByAddress) {
            // A request that matches an existing entry's properties, host and port is a duplicate
            // and changes nothing.
            for (StreamTupleConnection entry : getConnections()) {
                if (entry._props.equals(props) &&
                         uri.getPort() == entry.connection.getURI().getPort() &&
                         uri.getHost().equals(entry.connection.getURI().getHost())) {
                    return;
                }
            }

            // A known address only gains a new entry that reuses the existing connection.
            TupleConnection conn = _connectionsByAddress.get(new StringBuilder(String.valueOf(uri.getHost())).append(
                    uri.getPort()).toString());

            if (conn != null) {
                addConnectionEntry(props, conn);
                return;
            }

            // close sets _closed before clearing the map, so a later caller gets an exception
            // instead of a connection that close would never see.
            if (_closed) {
                throw new StreamBaseException("Unable to create tuple connection for: " + props.getQualifiedName());
            }
            conn = new TupleConnection(uri, _client, this, _tuple_connection_timeout, _client_heartbeat_limit, 
                                       _haModeOn);
            addConnectionEntry(props, conn);
            _connectionsByAddress.put(new StringBuilder(String.valueOf(uri.getHost())).append(uri.getPort()).toString(), conn);
            conn.open();

            // Every connection must report the byte order given at construction; the check runs
            // after open.
            if(_byte_order!=conn.getByteOrder())
            	throw new StreamBaseException("Network Byte order of nodes is inconsistent");

            if (_client_heartbeat_limit_set && _client.getSubscribedStreams().isEmpty()) {
                conn.subscribeInternalControl();
            }
        }
    }

    /**
     * Callers hold the map lock; the new list is built from a copy so concurrent readers keep a
     * consistent snapshot.
     */
    private void addConnectionEntry(StreamProperties props, TupleConnection conn) {
        ArrayList<StreamTupleConnection> newConns = new ArrayList<StreamTupleConnection>(_connections);
        newConns.add(new StreamTupleConnection(props, conn));
        _connections = Collections.unmodifiableList(newConns);
    }

    /**
     * Shuts down the dequeue queue and all open connections
     */
    void close() {
        // Setting the flag first lets blocked pushes leave their wait loops and makes
        // addConnection refuse new connections; the connections are then closed outside the lock.
        _closed = true;
        _dequeueQ.close();
        ArrayList<TupleConnection> connections;
        synchronized (_connectionsByAddress) {
            connections = new ArrayList<TupleConnection>(_connectionsByAddress.values());
            _connections = Collections.emptyList();
            _connectionsByAddress.clear();
        }

        for (TupleConnection conn : connections) {
            conn.close();
        }
    }

    /**
     * Checks whether a dequeue call has something to return right away
     * @return true if a result is waiting or the connections are closed
     */
    boolean canDequeue() {
        if (_lastDequeueResult != null) {
            return true;
        } else if (isDequeueClosed()) {
            return true;
        } else if (_dequeueQ.size() == 0) {
            return false;
        } else {
            // The queue is non-empty, so the blocking pop should return at once, though doDequeue
            // keeps waiting if the item it takes is skipped.
            _lastDequeueResult = doDequeue(-1);
            // status 1: no tuples
            if (_lastDequeueResult.getStatus() == 1) {
                _lastDequeueResult = null;
                return false;
            }
            return true;
        }
    }

    /**
     * Blocks on dequeue request
     * @param timeoutMS negative for blocking, 0 for non-blocking, or positive for number of ms to block
     * @return null if the connections are closed, else a DequeueResult
     * @throws StreamBaseException
     */
    DequeueResult dequeue(int timeoutMS) throws StreamBaseException {
        // A cached result is returned exactly once and ignores timeoutMS; otherwise the queue is
        // read with the given timeout.
        DequeueResult dr = _lastDequeueResult;
        _lastDequeueResult = null;
        if (dr == null) {
            dr = doDequeue(timeoutMS);
        }
        assert dr != null;
        // Error results become exceptions: a StreamBaseException is rethrown as is, any other
        // Throwable is wrapped.
        Throwable e = dr.getThrowable();
        if (e == null) {
            // status 2: connections closed
            if (dr.getStatus() == 2) {
                return null;
            } else {
                return dr;
            }
        }
        if (e instanceof StreamBaseException) {
            throw (StreamBaseException) e;
        }
        throw new StreamBaseException(e);
    }

    private boolean isDequeueClosed() {
        // With an empty queue and no connected URI this holds even before any connection has
        // connected.
        if (_dequeueQ.size() == 0 && _connected_uris.size() == 0) {
            return true;
        } else {
            return false;
        }
    }

    // either a tuple packet, end of stream, or exception
    // status values: 0 success, 1 no tuples, 2 connections closed
    private DequeueResult doDequeue(int timeoutMS) {
        DequeueResult.Interceptor dri = _client.getDequeueResultsInterceptor();
        // Loops past items it drops: status-2 packets and ClosedSelectorException results while
        // some URI is still connected, and status-0 results the interceptor maps to null.
        while (true) {
            try {
                if (isDequeueClosed()) {
                    return new InternalDequeueResult(2);
                }
                DequeueResult dr = _dequeueQ.pop(timeoutMS);
                // A null pop means the timeout ran out or the queue was closed; _closed decides
                // between reporting closed and reporting no tuples.
                if (dr == null) {
                    if (_closed) {
                        return new InternalDequeueResult(2);
                    } else {
                        return new InternalDequeueResult(1);
                    }
                } else {
                    Throwable e = dr.getThrowable();
                    if (e == null) {
                        // check for close packet with a tuple list with nothings
                        if (dr.getStatus() != 2) {
                            // Only successful results go through the interceptor; other non-2
                            // statuses are returned unchanged.
                            if (dri != null && dr.getStatus() == 0) {
                                DequeueResult newDr = dri.processResult(dr);
                                if (newDr != null) {
                                    return newDr;
                                }
                            } else {
                                return dr;
                            }
                        } else if (_connected_uris.size() == 0)  {
                            return new InternalDequeueResult(2);
                        }
                    } else if (e instanceof ClosedSelectorException) { // ignore
                        if (_connected_uris.size() == 0) {
                            return new InternalDequeueResult(2);
                        }
                    } else {
                        return dr;
                    }
                }

            } catch (InterruptedException e) {
                // An interrupt becomes a result carrying the exception, which dequeue then wraps
                // in a StreamBaseException.
                return new InternalDequeueResult(e, null, Constants.LeadershipStatus.LEADER);
            }
        }
    }

    List<StreamTupleConnection> getConnections() {
        return _connections;
    }

    class StreamTupleConnection {
        public final StreamProperties _props;
        public final TupleConnection connection;

        StreamTupleConnection(StreamProperties props, TupleConnection connection) {
            _props = props;
            this.connection = connection;
        }

        public boolean equals(Object obj) {
            return _props.equals(obj);
        }

        public int hashCode() {
            return _props.hashCode();
        }
    }

    boolean haModeOn() {
        return _haModeOn;
    }

    /**
     * Blocks while the tuple-count limit is exceeded, until a pop frees room or the queue is
     * closed.
     */
    boolean addDequeuedTuples(DequeueResult item) throws InterruptedException {
        return _dequeueQ.push(item);
    }
    
    void processLeadershipStatusChange(TupleConnection connection, Constants.LeadershipStatus status) {
    }
    
    void tupleConnectionConnected(StreamBaseURI uri) {
        _connected_uris.add(new StringBuilder(String.valueOf(uri.getHost())).append(":").append(uri.getPort()).toString());
        Msg.debug("{0}: connected: {1}", uri, String.valueOf(_connected_uris.size()));
    }

    
    /**
     * Removing the last URI lets dequeue report closed once the queue drains.
     */
    void tupleConnectionDisconnected(StreamBaseURI uri) {
        _connected_uris.remove(new StringBuilder(String.valueOf(uri.getHost())).append(":").append(uri.getPort()).toString());
        Msg.debug("{0}: disconnected: {1}", uri, String.valueOf(_connected_uris.size()));
    }

    boolean hasConnection(StreamProperties props) {
        List<StreamTupleConnection> conns = getConnections();
        for (int i = 0; i < conns.size(); i++) {
            StreamTupleConnection entry = conns.get(i);

            if (entry._props.equals(props)) {
                return true;
            }
        }
        return false;
    }

    public void setQuiescentLimit(long timeoutMS) throws StreamBaseException {
        // We may have already built the map
        _client_heartbeat_limit_set = true;
        // Existing connections get the new limit under the map lock; the value is then stored for
        // connections created later.
        synchronized (_connectionsByAddress) {
            for (TupleConnection c : _connectionsByAddress.values()) {
                c.setQuiescentLimit(timeoutMS);
            }
        }
        // save the time for any new connections
        _client_heartbeat_limit = timeoutMS;
    }

}

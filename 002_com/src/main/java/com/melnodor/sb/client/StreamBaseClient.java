package com.melnodor.sb.client;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Constants;
import com.melnodor.sb.EntityType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Version;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This is the main class used to connect to StreamBase servers.
 * <P>
 * Each StreamBaseClient object is logically a connection into the StreamBase server.   The
 * StreamBaseClient is primarily used to get Schemas, Streams, and enqueue and dequeue tuples.
 * <p>
 * Some StreamBaseClient methods can also take entity name as parameter. Within
 * StreamBaseClient, some entity ( e.g streams, schema etc ) are identified by 
 * its fully qualified name or a short name (without container). 
 * <p>
 * If the entity is specified without container (short name), the method will 
 * prepend the container name specified in StreamBaseURI and use it.
 * <p>
 * Example:
 * <pre>
 * <code>
 * // dequeue tuples from first_output_stream
 * StreamBaseURI su = new StreamBaseURI("sb://server-name");
 * StreamBaseClient sbc1 = new StreamBaseClient(su);
 * sbc1.subscribe("first_output_stream"); 
 * 
 * // dequeue by using fully qualified stream name
 * StreamBaseClient sbc2 = new StreamBaseClient(su);
 * sbc2.subscribe("default.first_output_stream");  
 *  </code>
 * </pre>
 * </p>
 * 
 * @see StreamBaseException
 * @see Schema
 * @see StreamProperties
 * @see Tuple
 *
 */
public class StreamBaseClient extends BaseClient implements AutoCloseable {

    final static public int NO_FLAGS = 0; 
    /**
     * Flag to request fully qualified names in returned data
     * operations. See {@link #listEntities(String, int)} and
     * {@link #listEntities(EntityType, int)}.
     */
    final static public int FULLY_QUALIFIED_NAMES = 0x01; 
    final static public int INCLUDE_MODULES = 0x02;
    
    // ############################################################################
    // List of tuples (as text) from a stream, used for connectionless enqueue.
    private class ListTupleBuffer extends TupleBuffer {
        private List<String> tuples;

        ListTupleBuffer(StreamProperties props, int size) {
            super(props, size);
            tuples = new ArrayList<String>();
        }

        /**
         * adds tuple at the end of the list.
         * @return false if the buffer is already full
         */
        boolean add(Tuple t, int tupleId) throws TupleException {
            // Tuples are kept as comma-separated text with double-quote quoting. The tuple id is
            // set before the schema check, so a rejected tuple still carries the id that was not
            // consumed.
            if (tuples.size() < capacity) {
                t.setTupleId(tupleId);
                checkTuple(t);
                tuples.add(t.toString(',', '"', false));                      
                return true;
            } else {
                return false;
            }   
        }

        public Collection<String> getTuples() {
            return tuples;
        }


        @Override
        void clear() {
            tuples.clear();            
        }

        @Override
        public int currentSize() {
            return tuples.size();
        }

        @Override
        void enqueue() throws StreamBaseException {
            enqueueTupleBuffer(this);
        }
    }


    // ############################################################################
    // This class' purpose is to facilitate the implementation of TupleBuffer
    // It is just a buffer of bytes with the support to get the same data back
    private static final class SimpleByteBuffer {
        private final byte[] bytes;
        private int freeIndex;
        // Might have a next one in case the current is not enough
        private SimpleByteBuffer next;

        private SimpleByteBuffer(int capacity) {
            bytes = new byte[capacity];

        }
        byte[] getBytes() {
            return bytes;
        }

        int getLength() {
            return freeIndex;
        }

        int getBufferLength() {
            return bytes.length;
        }

        /**
         * An existing next array is reused when it is large enough, so arrays grown before a
         * clear() serve later batches. A next array that is too small is replaced, and whatever
         * followed it is dropped.
         */
        SimpleByteBuffer getNext(int sizeNeeded) {
            if ( next == null || next.getBufferLength() < sizeNeeded ) {
                next = new SimpleByteBuffer( sizeNeeded );
            }
            return next;
        }

        /**
         * Only the write positions are reset; the arrays in the chain are kept for reuse.
         */
        void clear() {
            freeIndex = 0;
            if ( next != null ) {
                next.clear();
            }
        }

        /**
         * Total bytes written across this array and every array chained after it.
         */
        int getDataSize() {
            return ( next == null ? freeIndex : freeIndex + next.getDataSize() ); 
        }

        /** @returns true if the Tuple could not be serialized */
        boolean serializeTuple( Tuple t ) { 
            try {
                // freeIndex is only reassigned when serialize returns. A tuple that overflows the
                // array leaves freeIndex where it was, so any partial bytes past it are ignored
                // and later overwritten.
                freeIndex = t.serialize( bytes, freeIndex );
                return false;
            } catch ( ArrayIndexOutOfBoundsException aiooob ) {
                return true;
            }
        }

        /**
         * Writes this array's data and then each chained array's data in order. The target must
         * have room for getDataSize() bytes.
         */
        public void storeData( ByteBuffer byteBuffer ) { 
            byteBuffer.put( bytes, 0, freeIndex );
            if ( next != null )
                next.storeData( byteBuffer );
        }

    }

    /**
     * Buffer to hold tuples for a single given stream.  This class allows 
     * the client to manage how and when tuples are sent 
     * over the network.
     * When buffering is not enabled,
     * {@link StreamBaseClient#enqueue(String, Tuple)}
     * enqueues the tuple over the network immediately.
     * When buffering is <em>enabled</em> on a StreamBaseClient object, each
     * {@link StreamBaseClient#enqueue(String, Tuple)} 
     * call results in the Tuple being
     * placed in the buffer.  Only when the buffer fills or when the
     * buffer is explicitly flushed via calls into StreamBaseClient
     * operations like {@link StreamBaseClient#flushAllBuffers()}, {@link StreamBaseClient#close()} or
     * {@link StreamBaseClient#flushBuffer(StreamProperties)} will the tuples 
     * actually be
     * bulk-transferred over the network.
     * @see StreamBaseClient#enableBuffering(int, int)
     */
    public abstract class TupleBuffer {

        private final StreamProperties streamProps;
        protected final int capacity;         // in tuples

        TupleBuffer(StreamProperties props, int size) {
            this.streamProps = props;
            capacity = size;
        }

        abstract boolean add(Tuple t, int tupleId) throws TupleException;
        public abstract int currentSize();
        abstract void clear();
        abstract void enqueue() throws StreamBaseException;
        /**
         * Gets the {@link StreamProperties} for this tuple buffer.
         * @return The stream properties.
         */
        public StreamProperties props() { return streamProps; }

        /**
         * The buffer is cleared in finally, so its tuples are discarded even when sending them
         * fails. An empty buffer causes no network call.
         */
        void flush() throws StreamBaseException {
            if (currentSize() > 0) {
                try {
                    enqueue();                 
                }
                finally {
                    clear();
                }
            }
        }

        /**
         * The identity test avoids comparing hashes in the common case. A distinct Schema object
         * with an equal hash is accepted. A tuple whose byte order differs from the stream
         * schema's is always rejected.
         */
        protected void checkTuple(Tuple t) { 
            Schema streamSchema = streamProps.getSchema();
            Schema tupleSchema = t.getSchema();

            if ((streamSchema != tupleSchema) && (!Arrays.equals(streamSchema.getHash(),tupleSchema.getHash()))) {
                throw new IllegalArgumentException( 
                        Msg.format( "Not all tuples have the same schema: found: {0} and {1}",streamSchema.getName(),tupleSchema.getName()));
            }
            if (t.getByteOrder() != streamSchema.getByteOrder()) {
                throw new IllegalArgumentException( 
                        Msg.format( "Not all tuples have the correct byte order for the connection.  Expecting: {0}",streamSchema.getByteOrder()));
            }
        }

        /**
         * Buffers compare and hash by stream properties only, so there is one logical buffer per
         * stream regardless of contents.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof TupleBuffer) {
                if (streamProps.equals(((TupleBuffer)o).streamProps)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            return streamProps.hashCode();
        }

    }

    public class SerializedTupleBuffer extends TupleBuffer {
        private int tupleCount;
        private SimpleByteBuffer currentBuffer;
        private SimpleByteBuffer firstBuffer;

        SerializedTupleBuffer(StreamProperties props, int size) {
            super(props, size);
            // The first array is a guess of capacity × approximate schema size (for example 100
            // tuples × 64 bytes = 6400 bytes). Tuples larger than the approximation spill into
            // chained arrays.
            firstBuffer = new SimpleByteBuffer( size*props.getSchema().getApproximateSize() );
            currentBuffer = firstBuffer;
        }

        /**
         * adds tuple at the end of the buffer.
         * @return false if the buffer is already full
         */
        @Override
        boolean add(Tuple t, int tupleID) throws TupleException {
            if (tupleCount < capacity) {
                t.setTupleId( tupleID );
                checkTuple(t);
                if ( currentBuffer.serializeTuple( t ) ) {
                    // Serializing failed because this array is full. The next array is sized from
                    // the larger of this tuple's upper bound and the average size so far, times
                    // the slots still free (this one included). For example, capacity 100 with 40
                    // tuples in 4000 bytes gives an average of 100; an upper bound of 150 gives
                    // 150 × 60 = 9000 bytes. The average is 0 while the buffer is empty, which
                    // avoids dividing by zero.
                    int averageTupleSize = ( tupleCount > 0 ? ( firstBuffer.getDataSize() / tupleCount ) : 0 );
                    int spaceNeeded = Math.max( t.getSizeUpperBound(), averageTupleSize );
                    spaceNeeded *= capacity - tupleCount;
                    currentBuffer = currentBuffer.getNext( spaceNeeded );
                    // The new array holds at least this tuple's upper bound, so a second failure
                    // means the size estimate itself is wrong. That is treated as an internal
                    // Error, not as a full buffer.
                    if ( currentBuffer.serializeTuple( t ) ) {
                        throw new Error( "Internal error: Failed to serialize tuple on second try" );
                    }
                }
                tupleCount++;
                return true;
            }
            else {
                return false;
            }
        }    

        /**
         * copies the serialized data of all buffers into the given ByteBuffer
         */
        public void storeData( ByteBuffer byteBuffer ) {
            firstBuffer.storeData( byteBuffer );
        }

        /**
         * empties the TupleBuffer so that tuples can be
         * added to it again.
         */
        @Override
        void clear() {
            firstBuffer.clear();
            tupleCount = 0;
        }

        @Override
        public int currentSize() {
            return tupleCount;
        }

        /**
         * returns the total length of data in the buffer.
         */
        public int getDataLength() {
            return firstBuffer.getDataSize();
        }

        @Override
        void enqueue() throws StreamBaseException {
            enqueueTupleBuffer(this);
        }


    }

    /**
     * One subscription: the stream properties to unsubscribe with, its logical name and its
     * predicate, where "" means no predicate.
     */
    class SubscriptionEntry {
        StreamProperties _props;
        String _logicalName;     // may or may not be a fully qualified name 
        String _predicate;

        SubscriptionEntry(StreamProperties props,String logicalName,String predicate) {
            this._props = props;
            _logicalName = logicalName;
            _predicate = predicate;
        }
    }

    private class LeadershipDequeueResultInterceptor implements DequeueResult.Interceptor {
        @Override
        public DequeueResult processResult(DequeueResult results) {
            // If this server is the leader indicate all is well to caller by returning the
            // given result, other vise indicate dropping result by returning null.
            if (Msg.debug2()) Msg.debug2( "Result: num: {0}, leadership: {1}", results.getTupleCount(), results.getLeadershipStatus());
            // Results from a non-leader server are turned into null, which drops them.
            return (results.getLeadershipStatus() == Constants.LeadershipStatus.LEADER) ? results : null;
        }
        
    }

    static {
        // Prefer the IPv4 stack for network connections.
        System.setProperty( "java.net.preferIPv4Stack", "true"); 
    }

    private final Object lock = new Object();
    /**
     * Both caches mix String keys (qualified names) and ByteString keys (hashes) in one map, hence
     * the Comparable key type.
     */
    private final Map<Comparable<?>,Schema> schemaCache = Collections.synchronizedMap( new HashMap<Comparable<?>,Schema>() );
    private final Map<Comparable<?>, StreamProperties> streamPropertiesCache = Collections.synchronizedMap( new HashMap<Comparable<?>, StreamProperties>() );
    private Map<StreamProperties,TupleBuffer> bufferMap;
    private int bufferSize;

    private final Object bufferLock = new Object();
    private volatile boolean isClientClosed;
    /**
     * Ids start at 1 and are shared by every stream this client enqueues to.
     */
    private int tupleIdCounter = 1;
    private Timer timer;
    private byte[] connectionID;
    private Map<String,SubscriptionEntry> subscribedStreams = Collections.synchronizedMap(new HashMap<String,SubscriptionEntry>());

    private StreamBaseException exceptionFromFlushThread = null;

    /** The streams the server said take enqueues, when this client first enqueued to them. */
    private final Set<StreamProperties> enqueueAccepted = ConcurrentHashMap.newKeySet();

    private boolean _connectionlessEnqueue = ClientProperties.CONNECTIONLESS_ENQUEUE;

    private TupleConnections _connections;
    private DequeueResult.Interceptor drInterceptor = null; // null == no filter/interceptor.

    // ############################################################################
    // Constructors for StreamBaseClient

    /**
     * Creates a StreamBaseClient instance from a string argument
     * parameter.  This makes a connection to the specified URIString
     * which may list more than one URI.
     * <P>* see {@link StreamBaseURI} for details.
     * <p>
     * This connection is 
     * used to enqueue and dequeue tuples.
     * <p>
     * Connection can be closed by {@link #close()}.
     * <P>
     * @param uriStrings
     * @throws StreamBaseException
     */

    public StreamBaseClient(String uriStrings) throws StreamBaseException {
        this(StreamBaseURI.listFromString(uriStrings));
    }

    /**
     * Creates a StreamBaseClient instance using the URI obtained from
     * the environment.
     * @throws StreamBaseException
     */
    public StreamBaseClient() throws StreamBaseException {
        this(StreamBaseURI.fromEnvironment());
   }


    /**
     * Create and initialize a tuple service.  This is used to enqueue and dequeue
     * tuples.
     * @param uri The StreamBaseURI where the tuple service resides.
     * @throws StreamBaseException
     */
    public StreamBaseClient(StreamBaseURI uri) throws StreamBaseException {
        super(uri);
        init();
    }

    public StreamBaseClient(List<StreamBaseURI> uris) throws StreamBaseException {
        super(uris);
        init();
    }

    private void init() throws StreamBaseException {
        // Optionally drop dequeue results coming from a server that is not the leader.
        if (Util.isTrue(System.getenv("STREAMBASE_USE_LEADERSHIP_DEQUEUE_RESULT_INTERCEPTOR"))) {
            setDequeueResultInterceptor(new LeadershipDequeueResultInterceptor());

        }
        _connections = _admin.newTupleConnections( this );

        status();
    }

    // ############################################################################
    // Methods for Buffered Enqueue
    // ############################################################################

    private TupleBuffer newTupleBuffer(StreamProperties props, int size) {
        TupleBuffer bufferEntry;
        if (_connectionlessEnqueue) {
            bufferEntry = new ListTupleBuffer(props, size);	         
        } 
        else {
            bufferEntry = new SerializedTupleBuffer(props, size);
        }
        return bufferEntry;
    }


    private void bufferedEnqueue( StreamProperties props, Collection<Tuple> tupleList ) throws StreamBaseException { 
        synchronized( bufferLock ) {
            TupleBuffer bufferEntry = bufferMap.get( props );    
            if( bufferEntry == null ) {
                // The first buffer for a stream is sized to hold the whole batch when the batch
                // exceeds bufferSize: 250 tuples with bufferSize 100 gives capacity 250. Later
                // batches flush whenever the buffer fills.
                bufferEntry = newTupleBuffer( props, Math.max( tupleList.size(), bufferSize ) );
                bufferMap.put( bufferEntry.props(), bufferEntry );
            }

            // now add each tuple
            for ( Tuple t : tupleList ) {
                addTuple( bufferEntry, t );
            }
        }
    }


    private void bufferedEnqueue( StreamProperties props, Tuple tuple ) throws StreamBaseException { 
        synchronized( bufferLock ) { 
            TupleBuffer bufferEntry = bufferMap.get( props );    
            if( bufferEntry == null ) {
                bufferEntry = newTupleBuffer( props, bufferSize );
                bufferMap.put( props, bufferEntry );    
            }
            addTuple( bufferEntry, tuple );
        }
    }

    /**
     * The tuple id counter advances only when a tuple is actually stored. A full buffer is flushed
     * and the add retried once. The retry can only fail if the capacity is zero or the flush left
     * tuples behind.
     */
    private void addTuple( TupleBuffer bufferEntry, Tuple tuple ) throws StreamBaseException { 
        if( bufferEntry.add( tuple, tupleIdCounter ) ) {
            tupleIdCounter++;
        } else { 
            // Tuple buffer is full, Flush the buffer and place this entry 
            bufferEntry.flush(); 
            if ( bufferEntry.add( tuple, tupleIdCounter ) ) {
                tupleIdCounter++;
            }
            else {
                throw new StreamBaseException( "failed to add tuple to BufferEntry following flush" );
            }
        }        
    }

    // ######################################################################	
    // Buffered Enqueue API
    // ######################################################################	


    /**
     * Closes the client, flushing all remaining buffered tuples.
     * Does nothing further if the client is already closed.
     * If an earlier background flush failed, its exception is thrown
     * after the client has been closed.
     *  
     * @throws StreamBaseException     
     */
    @Override
    public void close() throws StreamBaseException {
        // A failure saved by the background flush is rethrown, but the finally block still closes
        // the client. If closeInternal itself throws, that exception replaces the saved one.
        try {
            if (exceptionFromFlushThread != null) {
                throw exceptionFromFlushThread;
            }
        }
        finally {   
            closeInternal();
        }
    }

    /**
     * As {@link #close()}, logging why the client is closed.
     *
     * @param reason why the client is closed
     * @throws StreamBaseException
     */
    public void close(String reason) throws StreamBaseException {
        if (!isClientClosed) {
            Msg.info("Closing client: {0}", reason);
        }
        close();
    }

    /**
     * The flag is set before flushing. A failed enqueue during the flush calls closeInternal
     * again, and that call returns at once instead of recursing. The connections are closed and
     * both caches emptied even if the flush throws.
     */
    private void closeInternal() throws StreamBaseException {
        if( isClientClosed ) return;
        isClientClosed = true;							
        try {          
            flushAllBuffers();
        } finally {
            if ( timer != null ) {
                timer.cancel();
            }
            synchronized( lock ) {
                _connections.close();
                schemaCache.clear();
                streamPropertiesCache.clear();

                isClientClosed = true;
            }
        }
    }


    /**
     * Return TRUE if a call to dequeue will attempt to dequeue data from
     * a server.
     * 
     * @return TRUE if calling dequeue will try reading data.
     */
    public boolean canDequeue() {
        return _connections.canDequeue();
    }

    /**
     * After close is called on StreamBaseClient it becomes useless and isClosed returns true. 
     * The client is also closed internally when a connection failure is detected.
     * 
     * @return true if StreamBaseClient object is closed.
     */
    public boolean isClosed() {
        return isClientClosed;
    }


    public DequeueResult dequeue() throws StreamBaseException {
        return dequeue(0);
    }

    /**
     * A null result while subscriptions exist is taken as a lost connection and closes the client.
     */
    public DequeueResult dequeue(int timeoutMS) throws StreamBaseException {
        DequeueResult res = _connections.dequeue(timeoutMS);
        if (res == null && subscribedStreams.size() > 0) {
            closeInternal();
        }
        return res;
    }

    /**
     * Put a custom interceptor on the dequeue results to filter or process the dequeued data
     * as you see fit before handing it over to your application.
     *
     * @param dri The interceptor you wish to use.
     * @return the previous interceptor on this connection, which will be null if one was not set.
     */
    @SuppressWarnings("synthetic-access")
    public DequeueResult.Interceptor setDequeueResultInterceptor(DequeueResult.Interceptor dri) {
        DequeueResult.Interceptor oldDri = drInterceptor;
        // Passing null turns interception off and returns whatever interceptor was set before.
        drInterceptor = dri; // May be null to turn off.
        return oldDri;
    }

    /**
     * Get the DequeueResult.Interceptor instance, if set, for this connection or null if one 
     * was not set.
     * 
     * @return the DequeueResult.Interceptor instance set by StreamBaseClient.setDequeueResultInterceptor
     */
    public DequeueResult.Interceptor getDequeueResultsInterceptor() {
        return drInterceptor;
    }

    /**
     * Retrieves the text definition of the named entity.
     * 
     * @param entityName The fully qualified entity name
     * @return The text definition of the entity
     * @throws StreamBaseException
     */
    public String describe(String entityName) throws StreamBaseException {
        return _admin.describe(entityName);
    }

    /**
     * Enables buffering of tuples to be enqueued for this StreamBaseClient object.  Calling it again
     * after buffering was enabled throws a StreamBaseException.
     * <P>
     * <I>bufferSize</I> tuples are accumulated in the client per stream and sent together to the server.  
     * <P>
     * <I>flush_interval</I> milli seconds specified in this method is a Timeout value, after which, any data
     * waiting in the buffers, that is, not completely filled buffers, will be sent to the StreamBase server. 
     * 
     * <p>
     * <b>Note:</b>Once enabled, buffers will be held till client is closed. It is possible to flush explicitly by using methods like 
     * <code>{@link #close}</code>, <code>{@link #flushBuffer(String)}</code>,  and
     * <code>{@link #flushAllBuffers}</code>. Scenarios when buffers will be pushed automatically
     * <ul>
     * <li>When buffer is full.</li>
     * <li>When timeout after period specified by <i>flush_interval</i> for non-full buffers.</li>
     * </ul>
     * Timeout can be disabled by specifying <b>flush_interval</b> value 0.
     * 
     * @param bufferSize This is the number of tuples a buffer can hold
     * @param flush_interval This is the Timeout in milli seconds
     * 
     * @throws StreamBaseException
     */
    public void enableBuffering( int bufferSize,                             
            int flush_interval ) throws StreamBaseException { 
        // A bufferSize of zero or less leaves buffering off without error. bufferMap being
        // non-null is what switches enqueue to the buffered path, so enabling twice is refused.
        if ( bufferSize > 0 ) {
            if ( bufferMap != null ) {
                throw new StreamBaseException( 
                "Buffering can only enabled if it was previously not enabled." );
            }
            this.bufferMap = new HashMap<StreamProperties,TupleBuffer>();                                           
            this.bufferSize = bufferSize;  

            // A flush_interval of zero or less means no timer; buffers then go out only when full
            // or flushed explicitly. The timer thread is not a daemon, so it runs until cancelled.
            if ( flush_interval > 0 ) {
                this.timer = new Timer();
                // both the initial delay and period are set to flush_interval
                timer.schedule( new WakeAndFlushBuffer(), flush_interval, flush_interval );
            }    
        }

    }

    /**
     * Enables buffering with the default flush timeout of
     * 250 milli seconds.
     * @param bufferSize
     * @throws StreamBaseException
     */
    public void enableBuffering( int bufferSize ) throws StreamBaseException { 
        enableBuffering(bufferSize ,250);
    }

    /**
     * As {@link #enableBuffering(int, int)}, with the flush interval as a long; intervals beyond
     * the int range are capped.
     */
    public void enableBuffering( int bufferSize, long flushIntervalMS ) throws StreamBaseException {
        enableBuffering(bufferSize, (int) Math.min(flushIntervalMS, Integer.MAX_VALUE));
    }

    /**
     * @return the number of tuples a buffer holds, 0 if buffering is not enabled
     */
    public int getEnqueueBufferSize() {
        return bufferMap == null ? 0 : bufferSize;
    }




    /**
     * Enqueues a single tuple to the specified stream. 
     * When buffering is enabled, a single client maintains a separate buffer for each separate stream and flushing of
     * buffers happens automatically once a buffer is full. 
     * <p/>
     * @param stream_name    the stream name
     * @param tuple          Tuple to be enqueued in to StreamBase.
     * @throws StreamBaseException 
     */    
    public void enqueue( String stream_name, Tuple tuple ) throws StreamBaseException {
        StreamProperties streamProperties = getStreamProperties( stream_name );
        enqueue( streamProperties, tuple );
    }

    /**
     * Enqueues a single tuple to the specified stream. 
     * When buffering is enabled, a single client maintains a separate buffer for each separate stream and flushing of
     * buffers happens automatically once a buffer is full. 
     * <p/>
     * @param props    the StreamProperties 
     * @param tuple          Tuple to be enqueued in to StreamBase.
     * @throws StreamBaseException 
     */    
    public void enqueue( StreamProperties props, Tuple tuple ) throws StreamBaseException { 
        checkEnqueueAccepted( props );
        if ( bufferMap == null ) { // not buffered!
            directEnqueue( props, tuple );
        } else {
            // Once a background flush has failed, every buffered enqueue rethrows that same
            // exception.
            if (exceptionFromFlushThread != null) {
                throw exceptionFromFlushThread;
            }
            bufferedEnqueue( props, tuple );
        }

    }

    /**
     * Makes sure tuples can be enqueued to the stream: asks the server for the stream, which fails
     * if it is gone, and opens the tuple connection for it (unless enqueue is connectionless).
     * @param props the stream, as this client got it from the server
     * @throws StreamBaseException if the stream is gone, the client is closed or the connection fails
     */
    public void ensureIsConnected( StreamProperties props ) throws StreamBaseException {
        _admin.getStreamPropertiesByHash( props.getHash() );
        if ( !_connectionlessEnqueue ) {
            getTupleConnections( props );
        }
    }

    /**
     * method to activate connectionless enqueue. When true, tuples are 
     * enqueued as text through the admin connection instead of over the
     * tuple connections.
     * @param enable false to disable connectionless enqueue 
     */
    public void enableConnectionlessEnqueue(boolean enable) {
        _connectionlessEnqueue = enable;
    }

    /**
     * Get connectionless or connection-full enqueue mode.
     * @return true if connectionless enqueue is enabled, false if connectionful.
     */
    public boolean getIsConnectionlessEnqueue() {
        return _connectionlessEnqueue;
    }

    /**
     * Equivalent to calling <pre>
     * for( Tuple t: col ) {
     *   enqueue(stream,t);
     * }
     * </pre> 
     */
    public void enqueue(String stream_name, Collection<Tuple> col) throws StreamBaseException {
        enqueue( getStreamProperties( stream_name ), col );
    }

    /**
     * Equivalent to calling  <pre>
     * for( Tuple t: col ) {
     *   enqueue(props,t);
     * }
     * </pre> 
     * @param props the stream properties
     * @param col a collection of tuples, each whose schema matches that of the props
     * @throws StreamBaseException if the data cannot be enqueued, or a tuple does not match the props schema
     */
    public void enqueue(StreamProperties props, Collection<Tuple> col) throws StreamBaseException {
        if ( col.size() > 0 ) {
            checkEnqueueAccepted( props );
            if ( bufferMap == null ) { // not buffered!
                directEnqueue( props, col );
            } else {
                if (exceptionFromFlushThread != null) {
                    throw exceptionFromFlushThread;
                }
                bufferedEnqueue( props, col );
            }
        }
    }


    /**
     * Tuples sent over the tuple connection get no answer, and a failed connectionless enqueue
     * reports no connection: so before its first tuples to a stream the client asks the server
     * whether the stream takes enqueues, and the server's refusal (the container's enqueue is
     * DISABLED) is thrown here.
     */
    private void checkEnqueueAccepted( StreamProperties props ) throws StreamBaseException {
        if ( !enqueueAccepted.contains( props ) ) {
            _admin.enqueue( props, Collections.<String>emptyList() );
            enqueueAccepted.add( props );
        }
    }

    /**
     * A throwaway buffer sized to exactly the tuples given, so add never reports a full buffer
     * here and its result is not checked.
     */
    private void directEnqueue( StreamProperties props, Tuple tuple ) throws StreamBaseException { 
        TupleBuffer bufferEntry = newTupleBuffer( props, 1 );
        bufferEntry.add( tuple, tupleIdCounter++ );
        bufferEntry.enqueue();
    }

    private void directEnqueue( StreamProperties props, Collection<Tuple> tuples ) throws StreamBaseException { 
        TupleBuffer bufferEntry = newTupleBuffer( props, tuples.size() );
        for ( Tuple t : tuples ) {
            bufferEntry.add( t, tupleIdCounter++ );
        }
        bufferEntry.enqueue();
    }

    private void enqueueTupleBuffer( ListTupleBuffer buffer ) throws StreamBaseException {
        StreamProperties bufferProps = buffer.props();
        boolean enqueued = false;
        // enqueued becomes true only if the admin call returns. On any exception or Error the
        // client is closed, and the StreamBaseException thrown from finally replaces the original
        // throwable.
        try {
            _admin.enqueue( bufferProps, buffer.getTuples() );
            enqueued = true;
        }

        finally {
            if (!enqueued) {
                closeInternal();
                throw new StreamBaseException( "Unable to enqueue tuple(s), no connection to server(s)");
            }
        }
    }

    private void enqueueTupleBuffer( SerializedTupleBuffer buffer ) throws StreamBaseException {
        StreamProperties bufferProps = buffer.props();
        boolean enqueued = false;
        try {
            // Every connected connection for this stream receives the same data; with two URIs
            // that can be two servers. If none qualifies, the client is closed and the call fails.
            for ( TupleConnections.StreamTupleConnection conn : getTupleConnections( bufferProps ) ) {
                if (conn._props.equals(bufferProps) && conn.connection.isConnected()) {
                    conn.connection.enqueue( bufferProps, buffer );
                    enqueued = true;
                }
            }
        }
        finally {
            if (!enqueued) {
                closeInternal();
                throw new StreamBaseException( "Unable to enqueue tuple(s), no connection to server(s)");
            }  
        }
    }


    // ######################################################################    
    //    Routines regarding TupleBuffer
    // ######################################################################    

    /**
     * flushes all the buffers, so tuples can be added 
     * to them again. Does nothing if buffering is not enabled.
     */
    public void flushAllBuffers() throws StreamBaseException {         
        if ( bufferMap != null  ) {
            synchronized ( bufferLock ) {
                for ( TupleBuffer bufferEntry : bufferMap.values() ) {
                    bufferEntry.flush();
                }      
            }
        }
    }

    /**
     * empties the buffer for the given stream, so that user can add tuples 
     * to it again.
     * 
     * Note that the TupleBuffer will remain, even if empty
     * @param stream_name the name of the stream
     * @see #flushBuffer(StreamProperties)
     * @throws StreamBaseException
     */
    public void flushBuffer( String stream_name) throws StreamBaseException { 
        flushBuffer( getStreamProperties( stream_name ) );    
    }

    /**
     * empties the buffer for the given stream, so that user can add tuples
     * to it again.
     * 
     * Note that the TupleBuffer will remain, even if empty
     * @param props the properties for the stream
     * @see #flushBuffer(String)
     * @throws StreamBaseException
     */
    public void flushBuffer( StreamProperties props ) throws StreamBaseException { 
        // This fails when buffering is off, or when no tuple has yet been enqueued to the stream,
        // since buffers are only created on first enqueue.
        synchronized( bufferLock ) {
            if (bufferMap == null) {
                throw new StreamBaseException( Msg.format( "Attempt to flush buffer which does not exist: {0}: (Buffering is not enabled)", props.getQualifiedName() ) );
            }
            TupleBuffer bufferEntry = this.bufferMap.get( props );
            if ( bufferEntry != null ) {
                bufferEntry.flush();
            }
            else {
                throw new StreamBaseException( Msg.format( "Attempt to flush buffer which does not exist: {0}", props.getQualifiedName() ) );
            }
        }
    }


    /**
     * set quiescent limit for this connection
     */
    public void setQuiescentLimit(long timeoutMS) throws StreamBaseException {
        _connections.setQuiescentLimit(timeoutMS);
    }

    /**
     * Return the heart-beat value received from the server 
     * (in milliseconds since the "epoch") when the last
     * heart-beat from the server was received.  A return
     * of '0' indicates no heart-beat has been received from
     * the server or the value can even indicate a time a long, 
     * long time in the past.  
     * 
     * The value in general terms is like Java System.currentTimeMillis().
     * 
     * @return The time (in ms) when the last server heartbeat was received (0 if none).
     */
    public long getServerHeartBeat() {
        // Any lookup failure yields 0. Only the first connection's heartbeat is reported.
        Iterator<TupleConnections.StreamTupleConnection> iter;
        try {
            StreamProperties props = getStreamProperties("system._internal_control");
            iter = getTupleConnections( props ).iterator();
        } 
        catch (StreamBaseException e) {
            return 0;
        }
        while( iter.hasNext() ) {
            TupleConnections.StreamTupleConnection conn = iter.next();
            return conn.connection.getServerHeartBeat();
        }
        return 0;
    }

    // ############################################################################
    //  Retrieve schema and stream properties from server (or cache if already retrieved)
    // ############################################################################

    /** Convenience method: get a schema based on the hash.  Hashed schema are cached for the
     * life of this client (connection).
     * 
     * @param hash byte array representing the unique hash identifying a Schema
     * @throws StreamBaseException if operation fails
     * @return the Schema
     */
    public Schema getSchemaByHash( byte[] hash ) throws StreamBaseException {
        ByteString bhash = new ByteString(hash);
        Schema s = schemaCache.get(bhash);
        if (s == null) {
            s = _admin.getSchemaByHash( hash );                        
            schemaCache.put(bhash, s);
        }
        return s;
    }

    /**
     * Looks up a schema based on the name
     * @param schemaName The name of the schema
     * @return {@code true} if the schema is found, {@code false} otherwise.
     */
    public boolean hasSchema(String schemaName) {
        // Any lookup failure is reported as absent rather than thrown.
        try {
            Schema schema = getSchemaByName(schemaName);
            return (schema != null);
        } 
        catch (StreamBaseException e) {
            return false;
        }
    }
    

    /**
     * Looks up a schema based on the name
     * @param name The name of the schema, ex: default.my.schema.name
     * @return The Schema with that name
     * @throws StreamBaseException
     */
    public Schema getSchemaByName( String name ) throws StreamBaseException {
        if (name != null) {
            String qualifiedName = getNameWithContainer( name, false);
            Schema s = schemaCache.get(qualifiedName);
            if (s == null) {
                s = _admin.getSchemaByName( qualifiedName );
                schemaCache.put(qualifiedName, s);
            }
            return s;
        }
        throw new StreamBaseException( "Provided schema name is null" );
    }

    /**
     * Returns true if the server has a stream by the given name.  
     * Returns false, no exception
     * get thrown.
     * @param streamName The fully qualifed name of the stream, ex: default.my.stream.name
     * @return true if the stream exists and false otherwise
     * 
     */
    public boolean hasStreamProperties(String streamName) {
        try {
            StreamProperties props = getStreamProperties( streamName );
            return (props != null);
        } 
        catch (StreamBaseException e) {
            return false;
        }
    }

    /**
     * @param stream_name fully qualified name of the stream
     * @return The properties of the stream
     * @throws StreamBaseException
     */
    public StreamProperties getStreamProperties( String stream_name ) throws StreamBaseException {
        final StreamProperties stream;
        if (stream_name != null) {
            String qualifiedName = getNameWithContainer( stream_name, false);
            stream = streamPropertiesCache.get(qualifiedName);
            if (stream == null) {
                // getStreamProperties is ambiguous; when getting stream properties by name, always use qualified name.
                final StreamProperties schemaDescription = _admin.getStreamProperties( qualifiedName );
                addStreamPropertiesCache(qualifiedName, schemaDescription);
                return schemaDescription;
            }
        } else {
            throw new StreamBaseException( "Provided stream name is null" );
        }
        return stream;
    }


    /**
     * Utility to accept a stream/schema/any name with or without a container
     * and match it to the container of this client.
     *
     * @param name The name to update
     * @param includeDefaultContainer Set true to prefix "default." when the URI has no container
     * @return The updated name
     */
    private String getNameWithContainer(String name, boolean includeDefaultContainer) {
        // Only a name with no dot gets a container prefix; "a.b" is returned unchanged. With
        // container "c", "s" becomes "c.s". With no container it stays "s", or becomes "default.s"
        // when includeDefaultContainer is true.
        int dot = name.indexOf('.');
        if (dot == -1) {
            String containerName = getURI().getContainer();
            if (Util.isEmpty(containerName)) {
                return (includeDefaultContainer) ? "default."+name : name;
            } 
            else {
                return containerName + '.' + name;
            }
        } else {
            return name;
        }
    }

    /**
     * @param hashHexString The hash name to get server stream properties about.
     * @return the StreamProperties for this hash name or null
     * @throws StreamBaseException If an error occurs like the hash is bogus or the server is gone.
     * @see #getStreamPropertiesByHash(byte[])
     */
    public StreamProperties getStreamPropertiesByHash( String hashHexString ) throws StreamBaseException{
        return getStreamPropertiesByHash(Util.fromHexString(hashHexString));
    }

    /**
     * @param hash The hash name to get server stream properties about.
     * @return the StreamProperties for this hash name or null
     * @throws StreamBaseException If an error occurs like the hash is bogus or the server is gone.
     * @see #getStreamProperties(String) 
     */
    public StreamProperties getStreamPropertiesByHash( byte[] hash ) throws StreamBaseException {
        ByteString bhash = new ByteString(hash);
        StreamProperties stream = streamPropertiesCache.get(bhash);
        if (stream == null) {
            stream = _admin.getStreamPropertiesByHash( hash );                        
            // The hash lookup also primes the name key, built as container plus '.' plus short
            // name, so a later lookup by name skips the server.
            streamPropertiesCache.put(stream.getContainerName() + '.' + stream.getName(), stream);
            streamPropertiesCache.put(bhash, stream);
        }
        return stream;
    }

    /**
     * Get a set containing streams, input streams, or output streams.
     * In this version of getAllStreamProperties(), the flags passed into listEntities() 
     * are implied to be zero.
     *
     * @param type EntityType.STREAM, EntityType.INPUT_STREAMS or EntityType.OUTPUT_STREAMS
     * @return A <code>Set</code> containing StreamProperties. 
     * @throws StreamBaseException
     */
    public Set<StreamProperties> getAllStreamProperties( EntityType type ) throws StreamBaseException{
        if( type != EntityType.STREAM && 
                type != EntityType.INPUT_STREAMS && 
                type != EntityType.OUTPUT_STREAMS ){
            throw new StreamBaseException("EntityType must be STREAM, INPUT_STREAMS, OUTPUT_STREAMS");
        }
        Set<StreamProperties> props = new HashSet<>();
        int flags = NO_FLAGS;  // because we'll be constructing the name ourselves so we need non-qualified names.
        String[] result = listEntities( type, flags);
        
        for( int i = 0; i < result.length; i++ ){
            StreamProperties prop = getStreamProperties( result[ i ] );
            props.add( prop );
        }
        return props;
    }

    /**
     * Returns true if the server has a stream with this name.  
     * Returns false, no exception is thrown
     * @param  streamName name of the stream to check for in the current instance of Streambase.
     * @return true if the stream exists and false otherwise
     */
    public boolean hasStream(String streamName) {
        try {
            Schema schema = getSchemaForStream( streamName );
            return (schema != null);
        } 
        catch (StreamBaseException e) {
            return false;
        }
    }

    /**
     * @param stream_name the name of the stream whose schema to get
     * @return the Schema for a given stream
     * @throws StreamBaseException  if the operation cannot be completed
     */
    public Schema getSchemaForStream( String stream_name ) throws StreamBaseException {
        return getStreamProperties(stream_name).getSchema();
    }

    /**
     * The same properties are stored under the name and under the hash. A raw byte[] key would
     * only match the identical array, so the hash is wrapped in a ByteString.
     */
    void addStreamPropertiesCache(String streamName, StreamProperties prop) {
        streamPropertiesCache.put(streamName, prop);
        streamPropertiesCache.put(new ByteString(prop.getHash()), prop); //add hash as key

    }

     
    /**
     * Connections are opened for at most the first two URIs. A failure to connect closes the whole
     * client. The returned list covers all streams, so callers must filter on _props.
     */
    private List<TupleConnections.StreamTupleConnection> getTupleConnections( StreamProperties props ) throws StreamBaseException {
        if (! _connections.hasConnection( props ) ) {
            try {
                List<StreamBaseURI> uris = getURIs();
                _connections.addConnection(uris.get(0),props);
                if (uris.size() > 1) {
                    _connections.addConnection(uris.get(1),props);                
                }
            }
            catch( StreamBaseException e ) {
                closeInternal();
                throw e;                
            }
        } 
        return _connections.getConnections();
    }

    // ############################################################################
    // Miscellaneous APIs for StreamBaseClient
    // ############################################################################

    /**
     * Returns a String version information of StreamBase Client. 
     * @return version information for this library.
     */
    public static String getVersion() {
        return Version.INFO_LINE;
    }


    /**
     * List the entities managed by the current admin server
     * filtered by entity_type
     * 
     * @param entity_type Use if listObject is streams, modules, etc...
     * @throws StreamBaseException
     */
    public String[] listEntities( EntityType entity_type) throws StreamBaseException {
        return listEntities(entity_type.toString(), NO_FLAGS);
    }

    /**
     * List the entities managed by the current admin server
     * filtered by entity_type
     * 
     * @param entity_type Use if listObject  is streams, modules, etc...
     * @param flags The flag FULLY_QUALIFIED_NAMES will cause returned names to be fully qualified, NO_FLAGS for plain names.
     * @throws StreamBaseException
     */
    public String[] listEntities( EntityType entity_type, int flags )  throws StreamBaseException {
        return listEntities(entity_type.toString(), flags);
    }

    /**
     * Return the list of entities managed by the current admin server.
     * 
     * @param entity_type Use if listObject  is streams, modules, etc...
     * @param flags The flag FULLY_QUALIFIED_NAMES will cause returned names to be fully qualified, NO_FLAGS for plain names.
     * @throws StreamBaseException
     */
    /**
     * Returns the names of entities of the given type, for streams as seen with the given capture
     * strategy.
     */
    public String[] listEntities( EntityType entity_type, int flags, CaptureTransformStrategy strategy ) throws StreamBaseException {
        return _admin.listEntities( entity_type.toString(), flags, strategy ).toArray( new String[] {} );
    }

    public String[] listEntities( EntityType entity_type, CaptureTransformStrategy strategy ) throws StreamBaseException {
        return listEntities( entity_type, NO_FLAGS, strategy );
    }

    public String[] listEntities( String entity_type, int flags ) throws StreamBaseException{
        return _admin.listEntities( entity_type, flags ).toArray( new String[] {} ) ;
    }

    /**
     * Subscribes to the specified stream and get all tuples of that stream.
     * If the stream is specified without container name, then StreamBaseClient
     * will add the container name specified in URI and use it.  
     * @param stream_name name of the stream to subscribe to.
     * @return StreamProperties with the particulars of the subscribed stream.
     * @throws StreamBaseException
     */
    public StreamProperties subscribe(String stream_name) throws StreamBaseException {
        checkValidStreamname( stream_name );
        return subscribe( getStreamProperties(stream_name) );
    }

    /**
     *subscribe the given stream and receive the same..
     * @param props the stream's properties
     * @throws StreamBaseException
     */
    public StreamProperties subscribe(StreamProperties props) throws StreamBaseException {        
        if (! subscribedStreams.containsKey( props.getQualifiedName() ) ) {
            StreamProperties subscribeProps = _admin.subscribe( props, props.getQualifiedName(), "",  getTupleConnections(props) );
            subscribedStreams.put( props.getQualifiedName(), new SubscriptionEntry( subscribeProps, subscribeProps.getQualifiedName(), "" ) );
            if ( subscribeProps != null ) {
                // Caching the subscription's properties under its own qualified name lets
                // getStreamProperties and unsubscribe(String) resolve that name from the cache.
                addStreamPropertiesCache( subscribeProps.getQualifiedName(), subscribeProps );   
            }
            return subscribeProps; 
        }
        else {
            throw new StreamBaseException("Already subscribed to stream : " +  props.getQualifiedName() );
        }
    }


    /**
     * Receive results of the specified stream, within <code>predicate</code> 
     * using <code>logical_stream_name</code>.   
     * If the logical_stream_name stream is specified without container 
     * name, then StreamBaseClient
     * will add the container name specified in URI and use it.  If the container 
     * name in the URI is also null or empty, 
     * then the "default" container is used. 
     * @param stream_name name of the stream to subscribe to.
     * @return StreamProperties with the particulars of the subscribed stream.
     * @throws StreamBaseException
     */
    public StreamProperties subscribe( String stream_name,
            String logical_stream_name,
                                       String predicate) throws StreamBaseException { 

        checkValidStreamname(stream_name);
        return subscribe( getStreamProperties( stream_name ) , logical_stream_name, predicate );
    }


    /**
     * subscribe the given stream and retrive results of <code>predicate</code> 
     * using <code>logical_stream_name</code>.
     * 
     * @param props the stream's properties
     * @param logical_stream_name - newly subscribed stream name without 
     * any container name prefix 
     * @param predicate is the expression which is subscribed
     * 
     * @throws StreamBaseException
     */
    public StreamProperties subscribe( StreamProperties props,
            String logical_stream_name,
            String predicate) throws StreamBaseException {

        // check if the predicate is proper
        if( Util.isEmpty(predicate) ) {
            throw new StreamBaseException("Error in "+props.getQualifiedName() +" field expression, predicate cannot be empty.");            
        }

        // check if logical_stream_name is empty of has container name
        if( Util.isEmpty(logical_stream_name) ){
            logical_stream_name = props.getQualifiedName();
        } 
        // check if the container does not have proper container name
        else { 
            logical_stream_name = getNameWithContainer( logical_stream_name, true );
        }

        // check for duplicate subscription
        if (! subscribedStreams.containsKey( logical_stream_name ) ){
            StreamProperties subscribeProps = _admin.subscribe(props, logical_stream_name, predicate, 
                                                               getTupleConnections(props));
            subscribedStreams.put( subscribeProps.getQualifiedName(), new SubscriptionEntry( props, subscribeProps.getQualifiedName(), predicate ) );
            if ( subscribeProps != null ) {
                addStreamPropertiesCache( subscribeProps.getQualifiedName(), subscribeProps );   
            }
            return subscribeProps;
            
        }
        else {
            throw new StreamBaseException("Already subscribed to logical stream : " + logical_stream_name );
        }

    }

    /**
     * resubscribe after unsubscribing and get that results from now onward..
     * @param stream_name the name of the stream
     * @param logical_stream_name - newly subscribed stream name without any container name prefix 
     * @param predicate is the expression which is subscribed
     * @throws StreamBaseException
     */
    public StreamProperties resubscribe( String stream_name,
            String logical_stream_name,
                                         String predicate ) throws StreamBaseException { 

        checkValidStreamname( stream_name );
        return resubscribe( getStreamProperties( stream_name ),                 
                logical_stream_name,
                predicate );
    }


    /**
     * resubscribe after unsubscribing and get that results from now onward..
     * @param props the stream's properties
     * @param logical_stream_name - newly subscribed stream name without any container name prefix 
     * @param predicate is the expression which is subscribed
     * @throws StreamBaseException
     */
    public StreamProperties resubscribe( StreamProperties props, 
            String logical_stream_name,
            String predicate ) throws StreamBaseException { 

        // The server is always asked to subscribe. A local entry is added only if none exists
        // under the returned name, so a repeated resubscribe never raises a duplicate error.
        StreamProperties subscribeProps = _admin.subscribe( props, getNameWithContainer( logical_stream_name, true ), 
                                                            predicate, getTupleConnections(props) );
        if (! subscribedStreams.containsKey( subscribeProps.getQualifiedName() ) ) {
            subscribedStreams.put( subscribeProps.getQualifiedName(), new SubscriptionEntry( props, subscribeProps.getQualifiedName(), predicate ) );
        }
        return subscribeProps; 
    }

    public StreamProperties[] typecheck(String application) throws StreamBaseException{
        return _admin.typecheck( application , false );
    }

    /**
     * typecheck application
     * @param application
     * @param full whether to request a full typecheck
     * @return StreamProperties 
     * @throws StreamBaseException
     */
    public StreamProperties[] typecheck(String application, boolean full) throws StreamBaseException{
        return _admin.typecheck( application , full );
    }

    /**
     * unsubscribe only the stream specified
     * @param logicalStreamName stream name to unsubscribe
     * @throws StreamBaseException
     */
    public void unsubscribe( String logicalStreamName) throws StreamBaseException { 
        checkValidStreamname( logicalStreamName );
        unsubscribe( getStreamProperties( logicalStreamName ) );
    }

    /**
     * unsubscribe only the specified stream using its StreamProperties
     * @param logicalProps StreamProperties for the stream to unsubscribe
     * @throws StreamBaseException if the stream is not subscribed
     * @see #subscribe(String, String, String)
     */
    public void unsubscribe( StreamProperties logicalProps ) throws StreamBaseException { 
        // The entry is removed before the server call, and the stored stream properties and
        // logical name are what get unsubscribed.
        SubscriptionEntry subscription = subscribedStreams.remove( logicalProps.getQualifiedName() );
        if ( subscription != null ) {
            _admin.unsubscribe( subscription._props, subscription._logicalName, getTupleConnections(subscription._props) );
        }
        else {
            throw new StreamBaseException("Unable to unsubscribe to stream: " + logicalProps.getQualifiedName() + ". Not subscribed to the stream" );
        }
    }


    public byte[] getConnectionID() {
        return connectionID;
    }

    public String getConnectionIdAsHexString() {
        return Util.toHexString( connectionID );
    }

    /**
     * @return An unmodifiable set that is strings containing the
     * stream names to which this client is subscribed.     
     */
    public Set<String> getSubscribedStreamNames() {
        // This is a live view of the synchronized map's keys. Iterating it while other threads
        // subscribe requires holding the map's lock.
        return Collections.unmodifiableSet( subscribedStreams.keySet() );
    }

    // sets the connectionID if given, and passes it on to the admin connection
    void setConnectionID( byte[] connectionID ) {
        // A null id is ignored, and the previous id is kept for both this client and the admin
        // connection.
        if ( connectionID != null  ) {
            this.connectionID = connectionID;
            _admin.setConnectionID( this.connectionID );
        }
    }

    Map<String,SubscriptionEntry> getSubscribedStreams() {
        return subscribedStreams;
    }


    private void checkValidStreamname( String streamname  ) throws StreamBaseException { 
        if ( Util.isEmpty(streamname) ) { 
            throw new StreamBaseException( "Stream name cannot be empty" );
        }
    }


    /**
     * A failed background flush stops the timer and closes the client. The failure is kept so the
     * next buffered enqueue or close() rethrows it; a failure while closing is only logged.
     */
    class WakeAndFlushBuffer extends TimerTask {
        @Override
        public void run() {
            try {
                flushAllBuffers();
            }
            catch( StreamBaseException e ) {
                timer.cancel();
                try {
                    closeInternal();
                } catch (StreamBaseException e1) {
                    Msg.warn("Exception caught while closing client: {0}",e1.getMessage());
                }
                exceptionFromFlushThread = e;
            }

            // If timer was not cancelled and StreamBaseClient stopped as indicated by a private flag
            // inside our parent, cancel the timer
            if (isClientClosed || exceptionFromFlushThread!= null) { 
                timer.cancel();
            }
        }
    }

}

package com.melnodor.sb.unittest.internal.embedded;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.containers.ContainerManager;
import com.melnodor.sb.sbd.ConnectionHandleImpl;
import com.melnodor.sb.sbd.DequeueBufferTooSmallException;
import com.melnodor.sb.sbd.DequeueContext;
import com.melnodor.sb.sbd.DequeueHandle;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Status;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Single dequeue thread, dispatching tuples to appropriate streams
 */
class DequeueThread extends Thread {

    /**
     * Volatile so that the run loop sees a done() call made from another thread.
     */
    private volatile boolean done = false;	
    private final ByteOrder byteOrder;
    private final DequeueHandle handle;
    private final Map<Path, DequeueThreadSubscription> subscriptions = Collections.synchronizedMap(new HashMap<Path, DequeueThreadSubscription>());
    /**
     * Fair, so drain, subscribe and unsubscribe get the lock in arrival order rather than waiting
     * behind the run loop, which takes it on every pass. Reentrant, because doDequeue recurses and
     * drain and unsubscribeAll call into other locking methods.
     */
    private final ReentrantLock subscriptionsLock = new ReentrantLock(true);
    /**
     * The first argument is the buffer capacity; it doubles each time a dequeue does not fit.
     */
    private DequeueContext dequeueCtxt = new DequeueContext(4096, 0, 1L);
    private StreamBaseException caughtException;
    
    private static final int DEQUEUE_THREAD_TIMEOUT = 1;

    /**
     * Create a dequeue thread using the provided ContainerManager,
     * delivering tuples in native byte order.
     * @param cm
     *            The ContainerManager to listen to.
     * @throws StreamBaseException if any sbd error occurs.
     */
    DequeueThread(ContainerManager cm) throws StreamBaseException {
        this(cm, ByteOrder.nativeOrder());
    }

    /**
     * Create a dequeue thread using the provided ContainerManager.
     * @param cm
     *            The ContainerManager to listen to.
     * @param byteOrder
     *            The byteOrder this endpoint expects to see tuples sent out on
     * @throws StreamBaseException if any sbd error occurs.
     */
    DequeueThread(ContainerManager cm, ByteOrder byteOrder) throws StreamBaseException {
        super("SBUnit Internal DequeueThread");
        this.byteOrder = byteOrder;
        this.handle = new DequeueHandle(null, cm, ConnectionHandleImpl.newConnectionId());
    }

    /**
     * Setting the flag alone is not enough, because the run loop may be blocked inside dequeue;
     * closing the handle releases it.
     */
    public void done(Status status) {
        this.done = true;

        // On shutdown, make sure we don't get hung up in dequeue calls.
        handle.close(status);
    }

    /**
     * The path must already be subscribed, since get returns null for an unknown path.
     */
    public StreamProperties getStreamProperties( Path path ) {
    	return subscriptions.get(path).getProps();
    }
    
    /**
     * Rethrows whatever failure ended the run loop, so callers on other threads learn why tuples
     * stopped arriving.
     */
    public void checkForExceptions() throws StreamBaseException {
        if( caughtException != null ) {
            throw caughtException;
        }
    }

    @Override
    public void run() {
        DequeueHandle.DequeueResult res;
        
        try {
            while( !done ) {
                res = doDequeue();
                // Only TIMEOUT and GOOD keep the loop going; any other result ends the thread.
                if( res != DequeueHandle.DequeueResult.TIMEOUT && res != DequeueHandle.DequeueResult.GOOD ) {
                    break;
                }
            }
        } catch( StreamBaseException e ) {
            Msg.error(e);
            Msg.error("DequeueThread caught exception: {0}", e.getMessage());
            caughtException = e;
            handle.close(Status.error(e));
        } catch( Throwable e ) {
            Msg.error(e);
            Msg.error("DequeueThread caught exception: {0}", e.getMessage());
            caughtException = new StreamBaseException(e);
            handle.close(Status.error(e));
        } finally {
            handle.close(Status.OK);
        }

        // Releases every waiting latch so blocked dequeue callers return instead of waiting out
        // their full timeout.
        for( DequeueThreadSubscription sub : new ArrayList<DequeueThreadSubscription>(this.subscriptions.values()) ) {
            sub.announceDequeueShutdown();
        }
    }

    protected DequeueHandle.DequeueResult doDequeue() throws StreamBaseException {
        subscriptionsLock.lock();
        try {
            try {
                DequeueHandle.DequeueResult result = handle.dequeue(dequeueCtxt);
                if (result == DequeueHandle.DequeueResult.GOOD) {
                    StreamProperties props = dequeueCtxt.getProps();
                    // Tuples are matched by the path reported with them. Tuples for a path with no
                    // subscription are dropped after a debug message.
                    DequeueThreadSubscription sub = this.subscriptions.get(props.getPath());
                    if (sub == null) {
                        Msg.debug("Could not find StreamInfo for path: {0}", dequeueCtxt.getProps().getPath());
                    } else {
                        sub.handleDequeueFromServer(this.dequeueCtxt, this.byteOrder);
                    }
                }
                return result;
            } catch (DequeueBufferTooSmallException ex) {
                // Create a dequeue buffer twice as big.
                int newSize = dequeueCtxt.getBuffer().capacity() * 2;
                Msg.debug("growing dequeue buffer to: {0}", newSize);
                // Each retry doubles the capacity, for example 4096, then 8192, then 16384, until
                // one dequeue fits. The recursive call takes the reentrant lock again.
                dequeueCtxt = new DequeueContext(newSize, 0, 1L);

                // Retry with the larger buffer
                return doDequeue();
            }
        } finally {
            subscriptionsLock.unlock();
        }
    }

    /**
     * Makes sure we hear about any currently-buffered data
     * that are in transit into the service.
     * @throws StreamBaseException
     */
    public void drain() throws StreamBaseException {
        subscriptionsLock.lock();
        try {
            // Flushes first so data still in transit becomes dequeueable. Holding the lock keeps
            // the run loop from taking tuples in between.
            this.handle.flush();
            while( handle.canDequeue() ) {
                doDequeue();
            }
        } finally {
            subscriptionsLock.unlock();
        }
    }

    /**
     * Create a logical stream at logicalpath that reads its data from a stream.
     * @param streampath
     *     Path of the stream to dequeue from
     * @param logicalpath
     *     Path of the logical stream to deliver data on
     * @param expression
     *     A filter expression used on the stream to narrow down what data gets passed to the logical stream. 
     *     May by null for no filtering
     * @param transformStrategy
     *     The capture transform strategy for the subscription
     * @return Successful tuple dequeue notification object.
     * @throws StreamBaseException if invalid stream paths or stream already subscribed.
     */
    public DequeueThreadSubscription subscribe(Path streampath, Path logicalpath, String expression,
            CaptureTransformStrategy transformStrategy) throws StreamBaseException {
        subscriptionsLock.lock();
        try {
            DequeueThreadSubscription sub = this.subscriptions.get(logicalpath);
            if( sub == null ) {
                // A repeat call for an already subscribed logical path returns the existing
                // subscription, and the new arguments are ignored.
                StreamProperties props = this.handle.subscribe( streampath, logicalpath, expression, transformStrategy );
                sub =  new DequeueThreadSubscription( this, props);
                assert subscriptions != null;
                assert props != null;
                // Keyed by props.getPath(), the same path doDequeue uses to route incoming tuples.
                this.subscriptions.put( props.getPath(), sub );
            }
            return sub;
        } finally {
            subscriptionsLock.unlock();
        }
    }
    
    /**
     * Stop receiving tuples from a logical stream
     * @param subscription
     *     The subscription to stop dequeueing from
     * @throws StreamBaseException if invalid stream paths or stream already unsubscribed.
     */
    public void unsubscribe(DequeueThreadSubscription subscription) throws StreamBaseException {
        subscriptionsLock.lock();
        try {
            // The server unsubscribe happens before the map check, so a mismatch still throws
            // after the server side is gone.
            this.handle.unsubscribe( subscription.getProps().getPath() );
            DequeueThreadSubscription removed = this.subscriptions.remove(subscription.getProps().getPath());
            if( !subscription.equals( removed ) ) {
                throw new StreamBaseException( "Attempted to unsubscribe to a stream we never subscribed to" );
            }
        } finally {
            subscriptionsLock.unlock();
        }
    }
    
    /**
     * Stop receiving tuples from any stream.
     * @throws StreamBaseException if invalid stream paths or stream already unsubscribed.
     */
    public void unsubscribeAll() throws StreamBaseException {        
        subscriptionsLock.lock();
        try {        
            // Iterates over a copy because unsubscribe removes entries from the map.
            for( DequeueThreadSubscription sub : new ArrayList<DequeueThreadSubscription>(subscriptions.values()) ) {
                unsubscribe( sub );
            }
        } finally {
            subscriptionsLock.unlock();
        }
    }

    public DequeueThreadSubscription getSubscription( Path p ) {
        return subscriptions.get(p);
    }

    public boolean hasSubscriptions() {
        return !subscriptions.isEmpty();
    }
}

package com.melnodor.sb.unittest.internal.embedded;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Dequeuer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbeddedServerDequeuer implements Dequeuer {

    private static final Logger logger = LoggerFactory.getLogger(EmbeddedServerDequeuer.class);
    
	private final DequeueThreadSubscription subscription;
	private final EmbeddedServerManager server;
    
    public EmbeddedServerDequeuer(EmbeddedServerManager serverManager, DequeueThreadSubscription sub) throws StreamBaseException {
        this.subscription = sub;
        // Pins the buffer so tuples arriving before the first dequeue are not lost to the soft
        // reference.
        subscription.pinTuples();
        
        this.server = serverManager;
    }

    @Override
	public List<Tuple> dequeue( int numTuples) throws StreamBaseException {
        return dequeue(numTuples, 3L, DEFAULT_TIMEOUT_UNIT);
    }

	@Override
	public List<Tuple> dequeue(int numTuples, long timeout, TimeUnit timeUnit) throws StreamBaseException {
	    // Negative numTuples means all available, and ArrayList rejects a negative capacity.
	    List<Tuple> results = new ArrayList<Tuple>(Math.max(0, numTuples));

	    // No need to buffer anything
	    if( numTuples == 0 ) {
	        return results;
	    }
	    
	    // Subtract the currently-available tuples from the numTuples counter.
	    int remaining = numTuples;
	    CountDownLatch latch = null; 
	    // Same monitor as the subscription's synchronized methods, so no tuple can be delivered
	    // between taking the available tuples and registering the latch.
	    synchronized( subscription ) {
	        remaining -= subscription.acquireAvailableTuples(remaining, results);

	        // Add a waiter if we have a) not got all our tuples and b) did not get a zero timeout
	        if( remaining == 0 || timeout <= 0 ) {
	        } else {
	            // With a negative request nothing can count the latch to zero, so the call waits
	            // the whole timeout.
	            latch = new CountDownLatch(remaining < 0 ? Integer.MAX_VALUE : remaining);
	            subscription.registerWaiter(latch);
	        }
	    }
	    
	    if( latch != null ) {
		    try {
		        // Ask the server to drain without blocking this thread,
		        // then wait for the tuples or the timeout.
		        server.drainAsync();
			    
			    boolean countedDown = latch.await(timeout, timeUnit);
			    logger.debug("Latched finished from {}", (countedDown ? "countdown" : "timeout"));
			} catch (InterruptedException e) {
				// The interrupt flag is restored; the call still returns whatever has arrived.
				logger.debug("Latch Interrupted", e);
				Thread.currentThread().interrupt();
			}
		    
		    subscription.checkForExceptions();
		    
		    synchronized( subscription ) {
		        // The original remaining is used again. When it is negative, everything that has
		        // arrived is taken.
		        subscription.acquireAvailableTuples(remaining, results);		        
		        subscription.clearWaiter( latch );
		    }
	    }
	    
	    return results;
	}

	@Override
	public Schema getSchema() {
		return subscription.getProps().getSchema();
	}

	@Override
	public StreamProperties getStreamProperties() {
		return subscription.getProps();
	}

	@Override
	public void drain() throws StreamBaseException {
		server.drain();
	}
}

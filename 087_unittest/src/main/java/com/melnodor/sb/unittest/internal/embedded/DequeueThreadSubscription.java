package com.melnodor.sb.unittest.internal.embedded;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.sbd.DequeueContext;

import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Structure associated with a particular subscription within a dequeueing
 * thread.
 */
class DequeueThreadSubscription  {

    private final StreamProperties props;
	/**
	 * Soft, so buffered tuples nobody reads can be reclaimed under memory pressure. pinnedTuples
	 * keeps a strong hold once a dequeuer exists.
	 */
	private SoftReference<List<Tuple>> tuples = new SoftReference<List<Tuple>>(null);
	private final List<CountDownLatch> waiters = new LinkedList<CountDownLatch>();
	private final DequeueThread dequeueThread;
	private List<Tuple> pinnedTuples;
	
	public DequeueThreadSubscription(DequeueThread deqThread, StreamProperties p) {
	    this.props = p;
	    this.dequeueThread = deqThread;
	}
	
	public StreamProperties getProps() {
		return props;
	}

	public void checkForExceptions() throws StreamBaseException {
	    dequeueThread.checkForExceptions();
	}
	
	/**
	 * Get the current tuple list, creating a new one if none is held.
	 * @return the current tuple list
	 * @throws StreamBaseException if the dequeue thread caught an exception
	 */
    private List<Tuple> getTuples() throws StreamBaseException {
        // Checked on every access so readers see a failure of the dequeue thread instead of an
        // empty list.
        dequeueThread.checkForExceptions();
        
        List<Tuple> res = tuples.get();
        if( res == null ) {
            res = new LinkedList<Tuple>();
            tuples = new SoftReference<List<Tuple>>(res);
        }
        
        return res;
    }

    protected synchronized void pinTuples() throws StreamBaseException {
        this.pinnedTuples = getTuples();
    }
    
	public synchronized void handleDequeueFromServer(DequeueContext dequeueCtxt, ByteOrder byteOrder) throws StreamBaseException {
		ByteBuffer dequeueBuf = dequeueCtxt.getBuffer();

        // After dequeueing, the dequeueBuffer will have pointed to where
        // it put the bytes it wrote. If we don't then change the limit
        // to that point the extra data tail the dequeueBuffer supplied
        // will confuse the deserializer. On the other hand, we must
        // return position to the start or it will deserialize from that
        // random position.
        int limit = dequeueBuf.position();
        dequeueBuf.position(0);
        dequeueBuf.limit(limit);
        
        List<Tuple> list = this.getTuples();
		// Tuples are packed back to back, and each createTuple advances the buffer position. Each
		// stored tuple releases one count on a waiter.
		for (int num = 0; num < dequeueCtxt.getNumTuples(); num++) {
			Tuple tuple =  props.getSchema().createTuple(dequeueBuf, byteOrder);
			list.add(tuple);
			this.countDown();
		}
	}

	protected synchronized void registerWaiter(CountDownLatch latch) {
		this.waiters.add(latch);
	}
	
	protected synchronized void clearWaiter(CountDownLatch latch) {
		this.waiters.remove(latch);
	}
	
	/**
	 * Gives the count to the first latch that still needs one, so waiters fill in registration
	 * order. Latches already at zero are dropped along the way.
	 */
	private void countDown() {
		for( Iterator<CountDownLatch> it = this.waiters.iterator(); it.hasNext(); ) {
			CountDownLatch latch = it.next();
			
			if( latch.getCount() != 0 ) {
				latch.countDown();
				break;
			} else {
				it.remove();
			}
		}
	}
	
	public synchronized void announceDequeueShutdown() {
		for( Iterator<CountDownLatch> it = this.waiters.iterator(); it.hasNext(); ) {
			CountDownLatch latch = it.next();
			
			// Runs each latch down to zero so any await on it returns at once.
			while( latch.getCount() > 0 ) {
				latch.countDown();
			}
			it.remove();
		}
	}

    protected synchronized int acquireAvailableTuples(int maxTuples, List<Tuple> resultTuples) throws StreamBaseException {
        List<Tuple> threadTuples = this.getTuples();

        int acquired;
        
        // A negative maxTuples takes everything. A null resultTuples just discards the taken
        // tuples.
        if( maxTuples < 0 ) {
            acquired = threadTuples.size();
            if( resultTuples != null ) {
                resultTuples.addAll(threadTuples);
            }
            threadTuples.clear();
        } else {
            acquired = Math.min( maxTuples, threadTuples.size() );
            
            // Clearing the sublist removes the taken tuples from the head. For example, with 5
            // buffered and maxTuples 3, the first 3 move and 2 remain.
            final List<Tuple> sub = threadTuples.subList(0, acquired);
            if( resultTuples != null ) {
                resultTuples.addAll( sub );
            }
            sub.clear();
        }
        
        return acquired;
    }
}
